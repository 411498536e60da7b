/*
 * Binary operation node; the output visitor prints the left side, the operator text, then the
 * right side.
 */
package ast.expr

data class SqlBinaryExpr(
    val left: SqlExpr,
    val operator: SqlBinaryOperator,
    val right: SqlExpr
) : SqlExpr()
