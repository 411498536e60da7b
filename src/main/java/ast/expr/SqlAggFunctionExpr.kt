package ast.expr

/**
 * 聚合函数，如 COUNT(DISTINCT x)
 */
data class SqlAggFunctionExpr(
    val name: String,
    val args: MutableList<SqlExpr> = mutableListOf(),
    val distinct: Boolean = false
) : SqlExpr()
