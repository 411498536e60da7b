/*
 * A WITH query: its items, a recursive flag, and the main query, null until set.
 */
package ast.statement.select

data class SqlWithSelect(
    val with: MutableList<SqlWithItem> = mutableListOf(),
    var recursive: Boolean = false,
    var query: SqlSelectQuery? = null,

    ) : SqlSelectQuery() {


}
