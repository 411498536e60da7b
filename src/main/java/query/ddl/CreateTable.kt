/*
 * CREATE TABLE builder; each column call appends one definition, and the definitions print in call
 * order.
 */
package query.ddl

import ast.expr.SqlIdentifierExpr
import ast.statement.ddl.SqlCreateTable
import ast.statement.ddl.SqlCreateTableColumn
import database.DB
import java.sql.Connection
import query.ReviseQuery
import util.toSqlString
import visitor.getExpr

/**
 * CREATE TABLE 构建器
 */
class CreateTable(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlCreateTable = SqlCreateTable()

    fun create(table: String): CreateTable {
        sqlCreateTable.name = SqlIdentifierExpr(table)
        return this
    }

    /**
     * 添加字段
     * @param default 默认值，为 null 时不设置
     */
    fun column(name: String, dataType: String, primary: Boolean = false, notNull: Boolean = false, default: Any? = null): CreateTable {
        // Only null skips DEFAULT. getExpr turns any other value into a literal, so false prints
        // DEFAULT FALSE and a string prints quoted. Under MySQL, column("id", "INT", primary =
        // true) prints `id` INT PRIMARY KEY.
        sqlCreateTable.columnList.add(
            SqlCreateTableColumn(SqlIdentifierExpr(name), primary, notNull, dataType, default?.let { getExpr(it) })
        )
        return this
    }

    override fun sql(): String = sqlCreateTable.toSqlString(db)
}
