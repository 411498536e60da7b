/*
 * Select wrapper that returns its SQL text verbatim. It has no syntax tree, so reading select
 * throws SQLException, and any caller that reads select, such as getExpr's subquery branch, fails
 * on it.
 */
package query.select

import ast.statement.select.SqlSelectQuery
import database.DB
import database.DBConnection
import java.sql.Connection
import java.sql.SQLException

/**
 * 原生 SQL 查询
 */
class NativeSelect(
    var db: DB,
    private val nativeSql: String,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false,
    override var dbConnection: DBConnection? = null
) : SelectQueryImpl() {
    override val select: SqlSelectQuery
        get() = throw SQLException("原生SQL查询没有语法树")

    override val dbType: DB
        get() = db

    override fun sql(): String = nativeSql
}
