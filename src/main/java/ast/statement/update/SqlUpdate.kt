/*
 * Models an UPDATE statement: the target table, a list of expression pairs to set, and an optional
 * WHERE filter.
 */
package ast.statement.update

import ast.expr.SqlBinaryExpr
import ast.expr.SqlBinaryOperator
import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlUpdate(var table: SqlExpr? = null,
                     val setList: MutableList<Pair<SqlExpr, SqlExpr>> = mutableListOf(),
                     var where: SqlExpr? = null
) : SqlStatement {
    /**
     * ANDs the condition onto any existing filter: if where is null it becomes where, and adding a
     * then b gives (a AND b), so further calls nest to the left.
     */
    fun addCondition(condition: SqlExpr) {
        where = where?.let {
            SqlBinaryExpr(
                it,
                SqlBinaryOperator.AND,
                condition
            )
        } ?: condition
    }
}
