/*
 * Contract for selects: exposes the SQL tree, database type and connection, and combines with
 * another select by set operations or becomes a subquery.
 */
package query.select

import ast.statement.select.SqlSelectQuery
import database.DB
import database.DBConnection
import dsl.QuerySub
import query.BasedQuery

interface SelectQuery : BasedQuery {

    val select: SqlSelectQuery

    val dbType: DB

    var dbConnection: DBConnection?

    fun union(select: SelectQuery): UnionSelect

    fun unionAll(select: SelectQuery): UnionSelect

    fun except(select: SelectQuery): UnionSelect

    fun interSect(select: SelectQuery): UnionSelect

    fun toExpr(): QuerySub
}
