/*
 * Mutable holder for a CREATE INDEX statement: index name, table, indexed column expressions and
 * index type, all null or empty by default.
 */
package ast.statement.ddl

import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlCreateIndex(
    // 索引名称
    var name: SqlExpr? = null,
    // 表名称
    var table: SqlExpr? = null,
    // 索引作用列名称
    val columns: MutableList<SqlExpr> = mutableListOf(),
    // 索引类型
    var type: String? = null
) : SqlStatement
