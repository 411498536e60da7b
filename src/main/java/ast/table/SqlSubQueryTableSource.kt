/*
 * Table source built from a select query; isLateral marks it as lateral and defaults to false.
 */
package ast.table

import ast.statement.select.SqlSelectQuery

data class SqlSubQueryTableSource(
    val select: SqlSelectQuery,
    override var alias: String? = null,
    override val columnAliasNames: MutableList<String> = mutableListOf(),
    var isLateral: Boolean = false,
) : SqlTableSource(alias)
