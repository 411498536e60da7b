/*
 * Renders a parsed SQL statement as text for one target database: the DB value picks a
 * dialect-specific output visitor, the visitor walks the statement tree, and its text is returned.
 */
package util

import ast.statement.SqlStatement
import database.DB
import visitor.outputvisitor.ClickhouseOutPutVisitor
import visitor.outputvisitor.HiveOutPutVisitor
import visitor.outputvisitor.MysqlOutPutVisitor
import visitor.outputvisitor.OracleOutPutVisitor
import visitor.outputvisitor.PgsqlOutPutVisitor
import visitor.outputvisitor.SqlOutPutVisitor
import visitor.outputvisitor.SqliteOutPutVisitor
import visitor.outputvisitor.SqlserverOutPutVisitor

fun SqlStatement.toSqlString(db: DB): String {
    val v: SqlOutPutVisitor = when (db) {
        DB.MYSQL -> MysqlOutPutVisitor()
        DB.PGSQL -> PgsqlOutPutVisitor()
        DB.SQLSERVER -> SqlserverOutPutVisitor()
        DB.SQLITE -> SqliteOutPutVisitor()
        DB.CLICKHOUSE -> ClickhouseOutPutVisitor()
        DB.HIVE -> HiveOutPutVisitor()
        DB.ORACLE -> OracleOutPutVisitor()
    }
    // Each call builds a new visitor, and sql() is read only after the walk, so no text carries
    // over between statements.
    v.visitSqlStatement(this)
    return v.sql()
}
