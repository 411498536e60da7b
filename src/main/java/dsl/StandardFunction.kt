/*
 * Factory for aggregate nodes. Each QueryAggFunction keeps a name, Query arguments and a distinct
 * flag, and aggExpr turns it into a SqlAggFunctionExpr that prints as NAME(args).
 */
package dsl

/**
 * 标准聚合函数
 */
object StandardFunction {
    /** COUNT(*) */
    fun count(): QueryAggFunction = QueryAggFunction("COUNT", listOf(QueryColumn("*")))

    /**
     * With distinct = true, this prints COUNT(DISTINCT x).
     */
    fun count(query: Query, distinct: Boolean = false): QueryAggFunction = QueryAggFunction("COUNT", listOf(query), distinct)

    fun sum(query: Query): QueryAggFunction = QueryAggFunction("SUM", listOf(query))

    fun avg(query: Query): QueryAggFunction = QueryAggFunction("AVG", listOf(query))

    fun max(query: Query): QueryAggFunction = QueryAggFunction("MAX", listOf(query))

    fun min(query: Query): QueryAggFunction = QueryAggFunction("MIN", listOf(query))
}

/**
 * 聚合函数，可通过 over 作为窗口函数使用
 */
class QueryAggFunction(val name: String, val args: List<Query>, val distinct: Boolean = false) : Query() {
    /**
     * With both lists empty, this prints OVER (); a non-empty partitionBy prints before orderBy.
     */
    fun over(partitionBy: List<Query> = listOf(), orderBy: List<OrderBy> = listOf()): Query =
        QueryOver(this, partitionBy, orderBy)
}

/** 窗口函数 */
class QueryOver(val agg: QueryAggFunction, val partitionBy: List<Query>, val orderBy: List<OrderBy>) : Query()
