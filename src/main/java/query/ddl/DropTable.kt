/*
 * DROP TABLE builder. drop stores the table as an identifier, and the dialect visitor quotes that
 * identifier segment by segment, so a.b prints as two quoted parts.
 */
package query.ddl

import ast.expr.SqlIdentifierExpr
import ast.statement.ddl.SqlDropTable
import database.DB
import java.sql.Connection
import query.ReviseQuery
import util.toSqlString

/**
 * DROP TABLE 构建器
 */
class DropTable(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlDropTable = SqlDropTable()

    fun drop(table: String): DropTable {
        sqlDropTable.table = SqlIdentifierExpr(table)
        return this
    }

    override fun sql(): String = sqlDropTable.toSqlString(db)
}
