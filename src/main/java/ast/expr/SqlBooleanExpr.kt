/*
 * Boolean literal; the base visitor appends toString's TRUE or FALSE unchanged.
 */
package ast.expr

/**
 * 布尔常量
 */
data class SqlBooleanExpr(val boolean: Boolean) : SqlExpr() {
    override fun toString(): String {
        return if (boolean) "TRUE" else "FALSE"
    }
}
