/*
 * Holds a function call as a name plus a mutable argument list that starts empty.
 */
package ast.expr

data class SqlExprFunctionExpr(
        val name: String,
        var args: MutableList<SqlExpr> = mutableListOf()) : SqlExpr()
