/*
 * Oracle dialect that overrides paging, the set-operation keyword, the alias form and upsert, and
 * keeps the default double-quote quoting.
 */
package visitor.outputvisitor

import ast.limit.SqlLimit
import ast.statement.select.SqlSelect
import ast.statement.select.SqlUnionType
import ast.statement.upsert.SqlUpsert
import ast.table.SqlTableSource

/**
 * Oracle 方言: OFFSET FETCH 分页，MERGE ... FROM DUAL，MINUS，表别名不加 AS
 */
class OracleOutPutVisitor : SqlOutPutVisitor() {
    /**
     * With limit 10 and offset 20, this prints OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY.
     */
    override fun visitSqlLimit(limit: SqlLimit, select: SqlSelect) = visitSqlOffsetFetch(limit)

    override fun visitSqlUnionType(type: SqlUnionType): String =
        if (type == SqlUnionType.EXCEPT) "MINUS" else type.type

    override fun visitSqlTableAlias(source: SqlTableSource) {
        // Column alias lists are not printed in this form; only the bare quoted alias is.
        source.alias?.let { sqlBuilder.append(" ").append(quote(it)) }
    }

    override fun visitSqlUpsert(upsert: SqlUpsert) = visitSqlMerge(upsert, " FROM DUAL")
}
