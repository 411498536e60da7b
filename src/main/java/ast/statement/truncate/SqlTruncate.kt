/*
 * Represents a TRUNCATE statement whose target table stays null until set.
 */
package ast.statement.truncate

import ast.expr.SqlExpr
import ast.statement.SqlStatement

data class SqlTruncate(var table: SqlExpr? = null

) : SqlStatement {

}
