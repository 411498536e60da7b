/*
 * Keyword text printed between union operands; Oracle's visitor swaps EXCEPT for MINUS.
 */
package ast.statement.select

/**
 * 集合运算类型
 */
enum class SqlUnionType(val type: String) {
    UNION("UNION"),
    UNION_ALL("UNION ALL"),
    EXCEPT("EXCEPT"),
    INTERSECT("INTERSECT")
}
