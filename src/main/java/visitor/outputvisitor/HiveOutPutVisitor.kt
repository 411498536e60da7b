/*
 * Hive dialect with backtick quoting and the comma form of LIMIT.
 */
package visitor.outputvisitor

import ast.limit.SqlLimit
import ast.statement.select.SqlSelect

/**
 * Hive 方言: 反引号标识符，LIMIT m, n
 */
class HiveOutPutVisitor : SqlOutPutVisitor() {
    override val quoteLeft = "`"
    override val quoteRight = "`"

    override fun visitSqlLimit(limit: SqlLimit, select: SqlSelect) {
        // With limit 10 and offset 20, this prints LIMIT 20, 10, with the offset first.
        sqlBuilder.append(" LIMIT ${limit.offset}, ${limit.limit}")
    }
}
