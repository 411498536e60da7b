/*
 * Builds a VALUES select by adding rows to one SqlValuesSelect. That node is exposed as select,
 * for code that expects a SqlSelectQuery, and sql() renders it for the dialect in db.
 */
package query.select

import ast.statement.select.SqlSelectQuery
import ast.statement.select.SqlValuesSelect

import database.DB
import database.DBConnection

import dsl.Query

import java.sql.Connection

import visitor.getExpr
import visitor.getQueryExpr

import util.toSqlString

class ValuesSelect(
  var db: DB = DB.MYSQL,
  override var conn: Connection? = null,
  override var isTransaction: Boolean = false,
  override var dbConnection: DBConnection? = null
) : SelectQueryImpl() {
  val valuesSelect = SqlValuesSelect()
  override val select: SqlSelectQuery
    get() = valuesSelect
  override val dbType: DB
    get() = this.db

  override fun sql(): String {
    return valuesSelect.toSqlString(db)
  }

  // Query values are converted for the current dialect, everything else becomes a plain expression.
  fun addRow(row: List<*>): ValuesSelect {
    val addRow = row.map {
      // Conversion uses db as it is when the row is added, so changing db later does not
      // re-convert rows already added.
      if (it is Query) getQueryExpr(it, db).expr else getExpr(it)
    }
    // Each call appends exactly one row, and its length is not compared with earlier rows here.
    valuesSelect.values.add(addRow.toMutableList())
    return this
  }
}
