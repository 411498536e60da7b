/*
 * Joins two selects with a set operator into a single query whose SQL is rendered for db, and
 * counts its rows by wrapping it as a subquery.
 */
package query.select

import ast.statement.select.SqlSelectQuery
import ast.statement.select.SqlUnionSelect
import ast.statement.select.SqlUnionType
import database.DB
import database.DBConnection
import dsl.StandardFunction
import java.sql.Connection
import util.toSqlString

class UnionSelect(
    left: SelectQuery,
    operator: SqlUnionType,
    right: SelectQuery,
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false,
    override var dbConnection: DBConnection? = null
) : SelectQueryImpl() {

    private var unionSelect = SqlUnionSelect(left.select, operator, right.select)

    /**
     * Connection, holder and transaction flag always come from the left select, replacing values
     * passed to the constructor.
     */
    init {
        conn = left.conn
        dbConnection = left.dbConnection
        isTransaction = left.isTransaction
    }

    override fun sql(): String {
        return unionSelect.toSqlString(db)
    }

    override val select: SqlSelectQuery
        get() = unionSelect

    override val dbType: DB
        get() = db

    override fun fetchCount(): Long {
        val count = Select(db)
            .select(StandardFunction.count().alias("count"))
            .from(this)
            .alias("t")
        // conn must be non-null here, and the count may come back as any Number under the key
        // count.
        return (query(count.sql(), isTransaction, conn!!, dbConnection)[0]["count"] as Number).toLong()
    }

}
