/*
 * column wraps a raw name. The other helpers wrap a SelectQuery with a predicate keyword, which
 * prints as that keyword followed by the bracketed subquery.
 */
package dsl

import ast.expr.SqlSubQueryPredicate
import query.select.SelectQuery

/**
 * 列与子查询谓词的构造
 */
object Clause {
    /**
     * columnExpr later splits a dotted name such as t.id into an owner and a column.
     */
    fun column(name: String): QueryColumn = QueryColumn(name)

    fun exists(select: SelectQuery): Query = QuerySubQueryPredicate(select, SqlSubQueryPredicate.EXISTS)

    fun notExists(select: SelectQuery): Query = QuerySubQueryPredicate(select, SqlSubQueryPredicate.NOT_EXISTS)

    fun any(select: SelectQuery): Query = QuerySubQueryPredicate(select, SqlSubQueryPredicate.ANY)

    fun all(select: SelectQuery): Query = QuerySubQueryPredicate(select, SqlSubQueryPredicate.ALL)

    fun some(select: SelectQuery): Query = QuerySubQueryPredicate(select, SqlSubQueryPredicate.SOME)
}

/** 子查询谓词: EXISTS、NOT EXISTS、ANY、ALL、SOME */
class QuerySubQueryPredicate(val select: SelectQuery, val predicate: SqlSubQueryPredicate) : Query()
