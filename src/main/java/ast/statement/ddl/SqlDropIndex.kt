/*
 * Holds the index name and table of a DROP INDEX statement; both are null by default.
 */
package ast.statement.ddl

import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlDropIndex(
    // 索引名称
    var name: SqlExpr? = null,
    // 表名称
    var table: SqlExpr? = null,
) : SqlStatement
