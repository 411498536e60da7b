package ast.order

import ast.SqlNode
import ast.expr.SqlExpr

/**
 * One ORDER BY item: an expression paired with its sort direction.
 */
data class SqlOrderBy(
    // 表达式
    val expr : SqlExpr,
    // 排序选项: ASC DESC
    val order : SqlOrderByOption
) : SqlNode
