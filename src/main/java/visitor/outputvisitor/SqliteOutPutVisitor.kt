package visitor.outputvisitor

import ast.statement.truncate.SqlTruncate

/**
 * SQLite 方言: 不支持 FOR UPDATE，TRUNCATE 以 DELETE 代替
 */
class SqliteOutPutVisitor : SqlOutPutVisitor() {
    override fun visitSqlForUpdate() {}

    override fun visitSqlTruncate(truncate: SqlTruncate) {
        sqlBuilder.append("DELETE FROM ")
        truncate.table?.let { visitSqlExpr(it) }
    }
}
