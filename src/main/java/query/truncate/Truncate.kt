/*
 * Builds a TRUNCATE statement for a single table and renders it with sql() in the dialect held by
 * db.
 */
package query.truncate

import ast.expr.SqlIdentifierExpr
import ast.statement.truncate.SqlTruncate

import database.DB

import dsl.TableSchema

import java.sql.Connection

import query.ReviseQuery

import util.toSqlString

class Truncate(
  var db: DB = DB.MYSQL,
  override var conn: Connection? = null,
  override var isTransaction: Boolean = false
) : ReviseQuery() {
  private var sqlTruncate = SqlTruncate()

  constructor(db: DB) : this(db, null, false)

  fun truncate(table: String): Truncate {
    // A later call replaces the table, so only the last one set is truncated.
    sqlTruncate.table = SqlIdentifierExpr(table)
    return this
  }

  fun <T : TableSchema> truncate(table: T): Truncate {
    // Only the schema's tableName is used, so it follows the string overload.
    return truncate(table.tableName)
  }

  override fun sql(): String {
    return sqlTruncate.toSqlString(db)
  }
}
