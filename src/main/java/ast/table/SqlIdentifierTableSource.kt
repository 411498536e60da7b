/*
 * Table source that names a table directly, with an optional alias and column aliases.
 */
package ast.table

data class SqlIdentifierTableSource(
    val tableName: String,
    override var alias: String? = null,
    override val columnAliasNames: MutableList<String> = mutableListOf(),
) : SqlTableSource(alias)
