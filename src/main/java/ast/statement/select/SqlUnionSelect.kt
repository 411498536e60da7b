/*
 * Set operation node; it prints as left, keyword, right, with no brackets around the operands.
 */
package ast.statement.select

data class SqlUnionSelect(
    val left: SqlSelectQuery,
    val type: SqlUnionType,
    val right: SqlSelectQuery
) : SqlSelectQuery()
