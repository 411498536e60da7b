/*
 * CREATE INDEX builder that fills a SqlCreateIndex and prints it through toSqlString in the chosen
 * dialect; its setters can be called in any order before sql().
 */
package query.ddl

import ast.expr.SqlIdentifierExpr
import ast.statement.ddl.SqlCreateIndex
import database.DB
import java.sql.Connection
import query.ReviseQuery
import util.toSqlString

/**
 * CREATE [UNIQUE] INDEX 构建器
 */
class CreateIndex(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlCreateIndex = SqlCreateIndex()

    fun create(name: String): CreateIndex {
        sqlCreateIndex.name = SqlIdentifierExpr(name)
        return this
    }

    fun createUnique(name: String): CreateIndex {
        // Sets the UNIQUE prefix, which prints between CREATE and INDEX, then names the index.
        sqlCreateIndex.type = "UNIQUE"
        return create(name)
    }

    /** 索引所在的表及列 */
    fun on(table: String, vararg columns: String): CreateIndex {
        sqlCreateIndex.table = SqlIdentifierExpr(table)
        // Columns accumulate across repeated on calls, while each call replaces the table.
        sqlCreateIndex.columns.addAll(columns.map { SqlIdentifierExpr(it) })
        return this
    }

    override fun sql(): String = sqlCreateIndex.toSqlString(db)
}
