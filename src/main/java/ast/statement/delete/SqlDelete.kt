/*
 * DELETE statement tree; addCondition keeps the first condition as it is and ANDs each later one
 * onto the existing tree, so the tree nests to the left.
 */
package ast.statement.delete

import ast.expr.SqlBinaryExpr
import ast.expr.SqlBinaryOperator
import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlDelete(var table: SqlExpr? = null,
                     var where: SqlExpr? = null
) : SqlStatement {
    fun addCondition(condition: SqlExpr) {
        where = where?.let { SqlBinaryExpr(it, SqlBinaryOperator.AND, condition) } ?: condition
    }
}
