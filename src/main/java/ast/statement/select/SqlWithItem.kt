/*
 * Holds one WITH entry: its name, its query and its column list.
 */
package ast.statement.select

import ast.SqlNode
import ast.expr.SqlExpr

data class SqlWithItem(
    val name: SqlExpr,
    val query: SqlSelectQuery,
    val columns: List<SqlExpr>,

) : SqlNode {

}
