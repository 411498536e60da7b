/*
 * DROP INDEX builder; toSqlString prints the index name and, only for dialects whose visitor
 * enables dropIndexOnTable, ON followed by the table.
 */
package query.ddl

import ast.expr.SqlIdentifierExpr
import ast.statement.ddl.SqlDropIndex
import database.DB
import java.sql.Connection
import query.ReviseQuery
import util.toSqlString

/**
 * DROP INDEX 构建器，MySQL 与 SQL Server 需要通过 on 指定表
 */
class DropIndex(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlDropIndex = SqlDropIndex()

    fun drop(name: String): DropIndex {
        sqlDropIndex.name = SqlIdentifierExpr(name)
        return this
    }

    /**
     * Without a call to on, a dialect that prints ON writes the keyword with nothing after it;
     * other dialects ignore the table.
     */
    fun on(table: String): DropIndex {
        sqlDropIndex.table = SqlIdentifierExpr(table)
        return this
    }

    override fun sql(): String = sqlDropIndex.toSqlString(db)
}
