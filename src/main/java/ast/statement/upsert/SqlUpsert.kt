/*
 * Mutable upsert syntax node holding the target table, the columns with their values, the key
 * columns and the columns to update.
 */
package ast.statement.upsert

import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlUpsert(
    var table: SqlExpr? = null,
    val columns: MutableList<SqlExpr> = mutableListOf(),
    val value: MutableList<SqlExpr> = mutableListOf(),
    val primaryColumns: MutableList<SqlExpr> = mutableListOf(),
    val updateColumns: MutableList<SqlExpr> = mutableListOf(),
) : SqlStatement
