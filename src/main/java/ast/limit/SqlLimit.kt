package ast.limit

import ast.SqlNode

/**
 * Limit 子句
 */
data class SqlLimit(
    // 每页记录数
    var limit:Int,
    // 偏移量
    var offset:Int
) : SqlNode
