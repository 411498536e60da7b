/*
 * Pairs an aggregate function with mutable partition and ordering lists for an OVER window clause.
 */
package ast.expr

import ast.order.SqlOrderBy

data class SqlOverExpr(
        val aggFun: SqlAggFunctionExpr,
        val partitionBy: MutableList<SqlExpr> = mutableListOf(),
        val orderBy: MutableList<SqlOrderBy> = mutableListOf()
) : SqlExpr()
