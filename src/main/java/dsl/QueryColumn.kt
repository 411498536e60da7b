package dsl

/**
 * 列名，"t.c" 为带表名的列，"*" 与 "t.*" 为全部列
 */
class QueryColumn(val column: String) : Query()
