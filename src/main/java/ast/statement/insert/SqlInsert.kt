package ast.statement.insert

import ast.expr.SqlExpr
import ast.statement.SqlStatement

/**
 * INSERT 语句，可插入多行
 */
data class SqlInsert(
    var table: SqlExpr? = null,
    val columns: MutableList<SqlExpr> = mutableListOf(),
    val values: MutableList<MutableList<SqlExpr>> = mutableListOf()
) : SqlStatement
