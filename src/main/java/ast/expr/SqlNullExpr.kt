/*
 * Always prints NULL; the optional name is ignored by toString but still counts toward equality.
 */
package ast.expr

data class SqlNullExpr(val name: String? = null) : SqlExpr() {
    override fun toString(): String {
        return "NULL"
    }
}
