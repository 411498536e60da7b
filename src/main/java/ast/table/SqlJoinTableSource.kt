/*
 * Table source that joins two nested table sources by a join type, with an optional condition;
 * since each side is itself a table source, joins can nest into trees.
 */
package ast.table

import ast.expr.SqlExpr

data class SqlJoinTableSource(
    val left: SqlTableSource,
    val joinType: SqlJoinType,
    val right: SqlTableSource,
    var on: SqlExpr? = null,
    override var alias: String? = null,
    override val columnAliasNames: MutableList<String> = mutableListOf(),
) : SqlTableSource(alias)
