/*
 * Join keyword text, printed verbatim between the left and right table sources.
 */
package ast.table

/**
 * 表关联方式及其 SQL 文本
 */
enum class SqlJoinType(val type: String) {
    JOIN("JOIN"),
    LEFT_JOIN("LEFT JOIN"),
    RIGHT_JOIN("RIGHT JOIN"),
    INNER_JOIN("INNER JOIN"),
    CROSS_JOIN("CROSS JOIN"),
    FULL_JOIN("FULL JOIN")
}
