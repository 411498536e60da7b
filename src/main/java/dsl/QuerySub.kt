package dsl

import query.select.SelectQuery

/**
 * 作为表达式使用的子查询
 */
class QuerySub(val selectQuery: SelectQuery) : Query()
