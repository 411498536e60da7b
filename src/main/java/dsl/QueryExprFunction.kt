package dsl

/**
 * 普通函数调用 name(args)，参数为常量或 Query
 */
class QueryExprFunction(val name: String, val args: List<Any?> = listOf()) : Query()
