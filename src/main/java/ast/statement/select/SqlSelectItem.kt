package ast.statement.select

import ast.SqlNode
import ast.expr.SqlExpr

/**
 * 查询列及其别名
 */
data class SqlSelectItem(val expr: SqlExpr, val alias: String? = null) : SqlNode
