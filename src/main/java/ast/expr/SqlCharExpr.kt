/*
 * String literal node; for example, the text it's prints as 'it''s'.
 */
package ast.expr

/**
 * 字符串常量，单引号转义为两个单引号
 */
data class SqlCharExpr(val text: String) : SqlExpr() {
    override fun toString(): String {
        return "'${text.replace("'", "''")}'"
    }
}
