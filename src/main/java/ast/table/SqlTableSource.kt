/*
 * Sealed base of the table source nodes, carrying an optional alias and column alias names.
 */
package ast.table

import ast.SqlNode

sealed class SqlTableSource(
    open var alias: String? = null,
    open val columnAliasNames: MutableList<String> = mutableListOf(),
) : SqlNode
