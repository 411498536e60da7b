/*
 * The output visitor appends each constant's text verbatim between the two operands, so NE prints
 * as <>.
 */
package ast.expr

/**
 * 二元运算符及其 SQL 文本
 */
enum class SqlBinaryOperator(val operator: String) {
    AND("AND"),
    OR("OR"),
    EQ("="),
    NE("<>"),
    GT(">"),
    GE(">="),
    LT("<"),
    LE("<="),
    LIKE("LIKE"),
    NOT_LIKE("NOT LIKE"),
    IS("IS"),
    IS_NOT("IS NOT")
}
