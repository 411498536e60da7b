/*
 * INSERT builder addressed by table name. Values go through getExpr, so value("id" to 1, "name" to
 * "a") adds a row holding a number node and the quoted literal 'a'.
 */
package query.insert

import ast.expr.SqlIdentifierExpr
import ast.statement.insert.SqlInsert
import database.DB
import java.sql.Connection
import query.ReviseQuery
import util.toSqlString
import visitor.getExpr

/**
 * 按表名插入，每行为 列名 to 值
 */
class NativeInsert(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlInsert = SqlInsert()

    fun into(table: String): NativeInsert {
        sqlInsert.table = SqlIdentifierExpr(table)
        return this
    }

    /** 插入一行，列名取自第一行 */
    fun value(vararg row: Pair<String, Any?>): NativeInsert {
        // Names in later rows are ignored; only the order of their values counts.
        if (sqlInsert.columns.isEmpty()) sqlInsert.columns.addAll(row.map { SqlIdentifierExpr(it.first) })
        sqlInsert.values.add(row.map { getExpr(it.second) }.toMutableList())
        return this
    }

    override fun sql(): String = sqlInsert.toSqlString(db)
}
