/*
 * Represents a VALUES query as rows, each row a list of expressions.
 */
package ast.statement.select

import ast.expr.SqlExpr

data class SqlValuesSelect(val values: MutableList<MutableList<SqlExpr>> = mutableListOf(),

) : SqlSelectQuery() {

}
