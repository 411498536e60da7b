package dsl

import ast.order.SqlOrderByOption

/**
 * 排序项
 */
data class OrderBy(val query: Query, val order: SqlOrderByOption)
