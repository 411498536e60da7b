/*
 * Fits the inherited SQL writer to SQL Server by overriding its quoting, paging, locking, upsert
 * and boolean hooks, all appending to sqlBuilder.
 */
package visitor.outputvisitor

import ast.expr.SqlBooleanExpr
import ast.limit.SqlLimit
import ast.statement.select.SqlSelect
import ast.statement.upsert.SqlUpsert

/**
 * SQL Server 方言: 方括号标识符，OFFSET FETCH 分页，MERGE，WITH (UPDLOCK) 加锁，布尔值 1/0
 */
class SqlserverOutPutVisitor : SqlOutPutVisitor() {
    override val quoteLeft = "["
    override val quoteRight = "]"

    override fun visitSqlLimit(limit: SqlLimit, select: SqlSelect) {
        // SQL Server rejects OFFSET FETCH without ORDER BY, so an ordering by a constant is added
        // when the select has none.
        if (select.orderBy.isEmpty()) sqlBuilder.append(" ORDER BY (SELECT NULL)")
        visitSqlOffsetFetch(limit)
    }

    override fun visitSqlForUpdate() {}

    override fun visitSqlTableHint() {
        sqlBuilder.append(" WITH (UPDLOCK)")
    }

    override fun visitSqlUpsert(upsert: SqlUpsert) {
        // SQL Server requires a MERGE statement to end with a semicolon.
        visitSqlMerge(upsert, "")
        sqlBuilder.append(";")
    }

    override val dropIndexOnTable = true

    override fun visitSqlBooleanExpr(expr: SqlBooleanExpr) {
        sqlBuilder.append(if (expr.boolean) "1" else "0")
    }
}
