/*
 * Holds the table name of a DROP TABLE statement, which is null by default.
 */
package ast.statement.ddl

import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlDropTable(
    // 表名称
    var table: SqlExpr? = null,
) : SqlStatement
