/*
 * Overrides the base visitor where MySQL syntax differs; all other statements print as the base
 * visitor's standard SQL.
 */
package visitor.outputvisitor

import ast.statement.insert.SqlInsert
import ast.statement.upsert.SqlUpsert

/**
 * MySQL 方言: 反引号标识符，ON DUPLICATE KEY UPDATE，DROP INDEX i ON t
 */
class MysqlOutPutVisitor : SqlOutPutVisitor() {
    override val quoteLeft = "`"
    override val quoteRight = "`"

    override fun visitSqlUpsert(upsert: SqlUpsert) {
        // Prints the single-row insert first. primaryColumns are not printed, because MySQL
        // detects conflicts on the table's own keys. Each update column c prints as c = VALUES(c).
        visitSqlInsert(SqlInsert(upsert.table, upsert.columns, mutableListOf(upsert.value)))
        sqlBuilder.append(" ON DUPLICATE KEY UPDATE ")
        printList(upsert.updateColumns) {
            visitSqlExpr(it)
            sqlBuilder.append(" = VALUES(")
            visitSqlExpr(it)
            sqlBuilder.append(")")
        }
    }

    override val dropIndexOnTable = true
}
