/*
 * Builds a WITH select in one SqlWithSelect. add appends named subqueries in call order, recursive
 * sets a flag on the whole clause, and select sets the main query that follows them. The node is
 * exposed as select and rendered by sql() for db.
 */
package query.select

import ast.expr.SqlIdentifierExpr
import ast.statement.select.SqlSelectQuery
import ast.statement.select.SqlWithItem
import ast.statement.select.SqlWithSelect

import database.DB
import database.DBConnection

import dsl.Clause

import java.sql.Connection

import visitor.getQueryExpr

import util.toSqlString

class WithSelect(
  var db: DB = DB.MYSQL,
  override var conn: Connection? = null,
  override var isTransaction: Boolean = false,
  override var dbConnection: DBConnection? = null
) : SelectQueryImpl() {
  private var withSelect = SqlWithSelect()

  constructor(db: DB) : this(db, null, false, null)

  fun recursive(): WithSelect {
    withSelect.recursive = true
    return this
  }

  fun add(name: String, columns: List<String>, query: SelectQuery): WithSelect {
    // The name goes through the same column conversion as other identifiers, so it is quoted or
    // adapted for the dialect in db.
    val expr = getQueryExpr(Clause.column(name), db).expr

    val withItem = SqlWithItem(expr, query.select, columns.map { SqlIdentifierExpr(it) })
    withSelect.with.add(withItem)
    return this
  }

  /**
   * Passing no columns gives the item an empty column list.
   */
  fun add(name: String, query: SelectQuery, vararg columns: String): WithSelect {
    return add(name, columns.toList(), query)
  }

  fun select(query: Select.() -> SelectQuery): WithSelect {
    // The lambda gets a new Select with the same db. The select of whatever it returns becomes the
    // main query, replacing any earlier one.
    withSelect.query = query.invoke(Select(db)).select
    return this
  }

  override val select: SqlSelectQuery
    get() = withSelect

  override val dbType: DB
    get() = this.db

  override fun sql(): String {
    return withSelect.toSqlString(db)
  }
}
