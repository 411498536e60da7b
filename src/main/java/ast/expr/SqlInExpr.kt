/*
 * Models an IN test of expr against inExpr, negated when isNot is true.
 */
package ast.expr

data class SqlInExpr(val expr: SqlExpr,
                     val inExpr: SqlExpr,
                     val isNot: Boolean = false) : SqlExpr() {
}
