/*
 * Turns a statement tree into SQL text by appending to one builder while it walks.
 * visitSqlStatement dispatches on the node type, each visit method prints its clause and recurses
 * through visitSqlExpr and visitSqlTableSource, and sql() returns everything appended so far.
 * Dialects change the output only through the open members: the quote characters,
 * dropIndexOnTable, and the hooks for LIMIT, FOR UPDATE, set keywords, table aliases, table hints,
 * booleans, truncate and upsert. The lock field carries each SELECT's FOR UPDATE flag down to the
 * base tables in its FROM clause.
 */
package visitor.outputvisitor

import ast.expr.SqlAggFunctionExpr
import ast.expr.SqlAllColumnExpr
import ast.expr.SqlBinaryExpr
import ast.expr.SqlBinaryOperator
import ast.expr.SqlBooleanExpr
import ast.expr.SqlCharExpr
import ast.expr.SqlDateExpr
import ast.expr.SqlExpr
import ast.expr.SqlExprFunctionExpr
import ast.expr.SqlIdentifierExpr
import ast.expr.SqlInExpr
import ast.expr.SqlListExpr
import ast.expr.SqlNullExpr
import ast.expr.SqlNumberExpr
import ast.expr.SqlOverExpr
import ast.expr.SqlPropertyExpr
import ast.expr.SqlSelectQueryExpr
import ast.expr.SqlSubQueryPredicateExpr
import ast.limit.SqlLimit
import ast.statement.SqlStatement
import ast.statement.ddl.SqlCreateIndex
import ast.statement.ddl.SqlCreateTable
import ast.statement.ddl.SqlDropIndex
import ast.statement.ddl.SqlDropTable
import ast.statement.delete.SqlDelete
import ast.statement.insert.SqlInsert
import ast.statement.select.SqlSelect
import ast.statement.select.SqlSelectQuery
import ast.statement.select.SqlUnionSelect
import ast.statement.select.SqlUnionType
import ast.statement.select.SqlValuesSelect
import ast.statement.select.SqlWithSelect
import ast.statement.truncate.SqlTruncate
import ast.statement.update.SqlUpdate
import ast.statement.upsert.SqlUpsert
import ast.table.SqlIdentifierTableSource
import ast.table.SqlJoinTableSource
import ast.table.SqlSubQueryTableSource
import ast.table.SqlTableSource
import java.sql.SQLException

/**
 * SQL 输出访问器，遍历语法树输出标准 SQL，各数据库方言继承并覆盖差异部分
 */
abstract class SqlOutPutVisitor {
    /**
     * Output accumulates across calls and nothing here clears it, so one visitor instance serves
     * one statement; a second visit appends to the first statement's text.
     */
    protected val sqlBuilder = StringBuilder()

    /** 标识符的左引号 */
    protected open val quoteLeft = "\""

    /** 标识符的右引号 */
    protected open val quoteRight = "\""

    /** DROP INDEX 是否需要 ON 表名 */
    protected open val dropIndexOnTable = false

    /** 当前查询是否加锁，供表提示使用 */
    protected var lock = false

    fun sql(): String = sqlBuilder.toString()

    /**
     * For example, MySQL prints `name` and the base visitor prints "name".
     */
    protected fun quote(name: String) = "$quoteLeft$name$quoteRight"

    /** 表名，按 . 分段加引号 */
    protected fun quoteTable(name: String) = name.split(".").joinToString(".") { quote(it) }

    /**
     * Separates items with a comma and a space; an empty list prints nothing, which leaves any
     * surrounding brackets empty.
     */
    protected fun <T> printList(list: List<T>, visit: (T) -> Unit) {
        list.forEachIndexed { index, item ->
            if (index > 0) sqlBuilder.append(", ")
            visit(item)
        }
    }

    /** 多行值: (a, b), (c, d) */
    private fun printRows(rows: List<List<SqlExpr>>) {
        printList(rows) { row ->
            sqlBuilder.append("(")
            printList(row) { visitSqlExpr(it) }
            sqlBuilder.append(")")
        }
    }

    /**
     * Entry point for whole statements; a statement type outside this list throws SQLException.
     */
    fun visitSqlStatement(statement: SqlStatement) {
        when (statement) {
            is SqlSelectQuery -> visitSqlSelectQuery(statement)
            is SqlInsert -> visitSqlInsert(statement)
            is SqlUpdate -> visitSqlUpdate(statement)
            is SqlDelete -> visitSqlDelete(statement)
            is SqlUpsert -> visitSqlUpsert(statement)
            is SqlTruncate -> visitSqlTruncate(statement)
            is SqlCreateTable -> visitSqlCreateTable(statement)
            is SqlCreateIndex -> visitSqlCreateIndex(statement)
            is SqlDropTable -> visitSqlDropTable(statement)
            is SqlDropIndex -> visitSqlDropIndex(statement)
            else -> throw SQLException("不支持的语句类型: ${statement::class.simpleName}")
        }
    }

    /**
     * A query subtype outside these four prints nothing instead of failing.
     */
    fun visitSqlSelectQuery(query: SqlSelectQuery) {
        when (query) {
            is SqlSelect -> visitSqlSelect(query)
            is SqlUnionSelect -> visitSqlUnionSelect(query)
            is SqlValuesSelect -> visitSqlValuesSelect(query)
            is SqlWithSelect -> visitSqlWithSelect(query)
        }
    }

    /**
     * Clauses print in the fixed order SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY, limit
     * hook, FOR UPDATE hook, and each optional clause appears only when it is set or non-empty.
     */
    fun visitSqlSelect(select: SqlSelect) {
        sqlBuilder.append("SELECT ")
        if (select.distinct) sqlBuilder.append("DISTINCT ")
        printList(select.selectList) {
            visitSqlExpr(it.expr)
            it.alias?.let { alias -> sqlBuilder.append(" AS ").append(quote(alias)) }
        }
        select.from?.let {
            // lock takes forUpdate only while FROM prints and is then restored. So each nested
            // select, wherever it sits, hints its own tables by its own flag and leaves the
            // enclosing select's value intact.
            val outer = lock
            lock = select.forUpdate
            sqlBuilder.append(" FROM ")
            visitSqlTableSource(it)
            lock = outer
        }
        select.where?.let {
            sqlBuilder.append(" WHERE ")
            visitSqlExpr(it)
        }
        if (select.groupBy.isNotEmpty()) {
            sqlBuilder.append(" GROUP BY ")
            printList(select.groupBy) { visitSqlExpr(it) }
        }
        select.having?.let {
            sqlBuilder.append(" HAVING ")
            visitSqlExpr(it)
        }
        if (select.orderBy.isNotEmpty()) {
            sqlBuilder.append(" ORDER BY ")
            printList(select.orderBy) {
                visitSqlExpr(it.expr)
                sqlBuilder.append(" ").append(it.order.order)
            }
        }
        // The hook also receives the select, so a dialect can look at its other clauses.
        select.limit?.let { visitSqlLimit(it, select) }
        if (select.forUpdate) visitSqlForUpdate()
    }

    /** LIMIT n OFFSET m */
    open fun visitSqlLimit(limit: SqlLimit, select: SqlSelect) {
        // With limit 10 and offset 20, this prints LIMIT 10 OFFSET 20; the offset is printed
        // whatever its value.
        sqlBuilder.append(" LIMIT ${limit.limit} OFFSET ${limit.offset}")
    }

    /** OFFSET m ROWS FETCH NEXT n ROWS ONLY */
    protected fun visitSqlOffsetFetch(limit: SqlLimit) {
        // Shared by dialects that page with OFFSET FETCH, as Oracle's override does.
        sqlBuilder.append(" OFFSET ${limit.offset} ROWS FETCH NEXT ${limit.limit} ROWS ONLY")
    }

    /**
     * Open so that a dialect can print a different lock clause; it runs after the limit.
     */
    open fun visitSqlForUpdate() {
        sqlBuilder.append(" FOR UPDATE")
    }

    /**
     * Returns the keyword instead of printing it, so an override can substitute text such as
     * MINUS.
     */
    open fun visitSqlUnionType(type: SqlUnionType): String = type.type

    /**
     * Operands print without brackets, so nested unions flatten: (a UNION b) UNION ALL c prints as
     * a UNION b UNION ALL c.
     */
    fun visitSqlUnionSelect(union: SqlUnionSelect) {
        visitSqlSelectQuery(union.left)
        sqlBuilder.append(" ").append(visitSqlUnionType(union.type)).append(" ")
        visitSqlSelectQuery(union.right)
    }

    fun visitSqlValuesSelect(values: SqlValuesSelect) {
        sqlBuilder.append("VALUES ")
        printRows(values.values)
    }

    /**
     * Prints each CTE as its name, an optional (columns) list, then AS (query); the main query
     * follows after a space when one is set.
     */
    fun visitSqlWithSelect(with: SqlWithSelect) {
        sqlBuilder.append("WITH ")
        if (with.recursive) sqlBuilder.append("RECURSIVE ")
        printList(with.with) {
            visitSqlExpr(it.name)
            if (it.columns.isNotEmpty()) {
                sqlBuilder.append("(")
                printList(it.columns) { column -> visitSqlExpr(column) }
                sqlBuilder.append(")")
            }
            sqlBuilder.append(" AS (")
            visitSqlSelectQuery(it.query)
            sqlBuilder.append(")")
        }
        with.query?.let {
            sqlBuilder.append(" ")
            visitSqlSelectQuery(it)
        }
    }

    /**
     * Handles three kinds of source. A base table prints quoted per dot segment, then its alias,
     * then the table hint when lock is on, and this applies to every base table inside a join. A
     * subquery prints in brackets with an optional LATERAL and its alias but never a hint. A join
     * recurses on both sides, prints the join keyword between them, and adds ON only when a
     * condition exists.
     */
    fun visitSqlTableSource(source: SqlTableSource) {
        when (source) {
            is SqlIdentifierTableSource -> {
                sqlBuilder.append(quoteTable(source.tableName))
                visitSqlTableAlias(source)
                if (lock) visitSqlTableHint()
            }
            is SqlSubQueryTableSource -> {
                if (source.isLateral) sqlBuilder.append("LATERAL ")
                sqlBuilder.append("(")
                visitSqlSelectQuery(source.select)
                sqlBuilder.append(")")
                visitSqlTableAlias(source)
            }
            is SqlJoinTableSource -> {
                visitSqlTableSource(source.left)
                sqlBuilder.append(" ").append(source.joinType.type).append(" ")
                visitSqlTableSource(source.right)
                source.on?.let {
                    sqlBuilder.append(" ON ")
                    visitSqlExpr(it)
                }
            }
        }
    }

    /** 表别名及列别名: AS a(c1, c2) */
    open fun visitSqlTableAlias(source: SqlTableSource) {
        // Column aliases print even without a table alias. For example, alias s with columns x and
        // y prints AS "s"("x", "y") in the base quoting.
        source.alias?.let { sqlBuilder.append(" AS ").append(quote(it)) }
        if (source.columnAliasNames.isNotEmpty()) {
            sqlBuilder.append("(")
            printList(source.columnAliasNames) { sqlBuilder.append(quote(it)) }
            sqlBuilder.append(")")
        }
    }

    /** 加锁查询的表提示，标准 SQL 没有 */
    open fun visitSqlTableHint() {}

    fun visitSqlInsert(insert: SqlInsert) {
        // The column list is always bracketed, so an insert without columns prints empty brackets
        // before VALUES.
        sqlBuilder.append("INSERT INTO ")
        insert.table?.let { visitSqlExpr(it) }
        sqlBuilder.append(" (")
        printList(insert.columns) { visitSqlExpr(it) }
        sqlBuilder.append(") VALUES ")
        printRows(insert.values)
    }

    fun visitSqlUpdate(update: SqlUpdate) {
        // Assignments print in list order. WHERE appears only when conditions were added; without
        // it, the UPDATE affects every row.
        sqlBuilder.append("UPDATE ")
        update.table?.let { visitSqlExpr(it) }
        sqlBuilder.append(" SET ")
        printList(update.setList) {
            visitSqlExpr(it.first)
            sqlBuilder.append(" = ")
            visitSqlExpr(it.second)
        }
        update.where?.let {
            sqlBuilder.append(" WHERE ")
            visitSqlExpr(it)
        }
    }

    fun visitSqlDelete(delete: SqlDelete) {
        // Without a where condition, this prints a bare DELETE FROM table.
        sqlBuilder.append("DELETE FROM ")
        delete.table?.let { visitSqlExpr(it) }
        delete.where?.let {
            sqlBuilder.append(" WHERE ")
            visitSqlExpr(it)
        }
    }

    /** INSERT ... ON CONFLICT (pk) DO UPDATE SET c = EXCLUDED.c */
    open fun visitSqlUpsert(upsert: SqlUpsert) {
        // Default upsert. The single value row is wrapped in a temporary SqlInsert so that the
        // insert printing is reused. The conflict target then lists primaryColumns, and each
        // update column takes its EXCLUDED value.
        visitSqlInsert(SqlInsert(upsert.table, upsert.columns, mutableListOf(upsert.value)))
        sqlBuilder.append(" ON CONFLICT (")
        printList(upsert.primaryColumns) { visitSqlExpr(it) }
        sqlBuilder.append(") DO UPDATE SET ")
        printList(upsert.updateColumns) {
            visitSqlExpr(it)
            sqlBuilder.append(" = EXCLUDED.")
            visitSqlExpr(it)
        }
    }

    /**
     * MERGE 方式的 upsert
     * @param dual 无表查询需要的 FROM 子句
     */
    protected fun visitSqlMerge(upsert: SqlUpsert, dual: String) {
        // The table and every column must be SqlIdentifierExpr, or the casts here throw
        // ClassCastException.
        val table = upsert.table as SqlIdentifierExpr
        // source is only read for its alias, t_source, which names the USING subquery and
        // qualifies its columns.
        val source = SqlIdentifierTableSource("", "t_source")
        // column prints owner.name for an identifier column, for example t_source.id.
        val column = { expr: SqlExpr, owner: String -> visitSqlExpr(SqlPropertyExpr(owner, (expr as SqlIdentifierExpr).name)) }
        // For columns id and name with key id and update column name, the statement reads MERGE
        // INTO t USING (SELECT v1 AS id, v2 AS name FROM DUAL) t_source ON (t.id = t_source.id)
        // WHEN MATCHED THEN UPDATE SET name = t_source.name WHEN NOT MATCHED THEN INSERT (id,
        // name) VALUES (t_source.id, t_source.name), shown here without quotes and with Oracle's
        // alias form.
        sqlBuilder.append("MERGE INTO ")
        visitSqlExpr(table)
        sqlBuilder.append(" USING (SELECT ")
        // Pairs values with columns by index, printing value[i] AS columns[i], so value must hold
        // at least as many items as columns.
        printList(upsert.columns.indices.toList()) {
            visitSqlExpr(upsert.value[it])
            sqlBuilder.append(" AS ")
            visitSqlExpr(upsert.columns[it])
        }
        sqlBuilder.append(dual).append(")")
        // Goes through the alias hook, so Oracle omits AS here as well.
        visitSqlTableAlias(source)
        sqlBuilder.append(" ON (")
        // Key columns are matched pairwise between the target and the source, and the comparisons
        // are joined with AND.
        upsert.primaryColumns.forEachIndexed { index, it ->
            if (index > 0) sqlBuilder.append(" AND ")
            column(it, table.name)
            sqlBuilder.append(" = ")
            column(it, source.alias!!)
        }
        sqlBuilder.append(") WHEN MATCHED THEN UPDATE SET ")
        printList(upsert.updateColumns) {
            visitSqlExpr(it)
            sqlBuilder.append(" = ")
            column(it, source.alias!!)
        }
        sqlBuilder.append(" WHEN NOT MATCHED THEN INSERT (")
        printList(upsert.columns) { visitSqlExpr(it) }
        sqlBuilder.append(") VALUES (")
        printList(upsert.columns) { column(it, source.alias!!) }
        sqlBuilder.append(")")
    }

    open fun visitSqlTruncate(truncate: SqlTruncate) {
        sqlBuilder.append("TRUNCATE TABLE ")
        truncate.table?.let { visitSqlExpr(it) }
    }

    /**
     * Each column prints as name, type, NOT NULL, DEFAULT value, PRIMARY KEY, in that order, and
     * each part appears only when it is set; the type is raw text and is not quoted.
     */
    fun visitSqlCreateTable(create: SqlCreateTable) {
        sqlBuilder.append("CREATE TABLE ")
        create.name?.let { visitSqlExpr(it) }
        sqlBuilder.append(" (")
        printList(create.columnList) {
            it.name?.let { name -> visitSqlExpr(name) }
            sqlBuilder.append(" ").append(it.dataType)
            if (it.notNull) sqlBuilder.append(" NOT NULL")
            it.default?.let { default ->
                sqlBuilder.append(" DEFAULT ")
                visitSqlExpr(default)
            }
            if (it.primary) sqlBuilder.append(" PRIMARY KEY")
        }
        sqlBuilder.append(")")
    }

    fun visitSqlCreateIndex(create: SqlCreateIndex) {
        sqlBuilder.append("CREATE ")
        create.type?.let { sqlBuilder.append(it).append(" ") }
        sqlBuilder.append("INDEX ")
        create.name?.let { visitSqlExpr(it) }
        sqlBuilder.append(" ON ")
        create.table?.let { visitSqlExpr(it) }
        sqlBuilder.append(" (")
        printList(create.columns) { visitSqlExpr(it) }
        sqlBuilder.append(")")
    }

    fun visitSqlDropTable(drop: SqlDropTable) {
        sqlBuilder.append("DROP TABLE ")
        drop.table?.let { visitSqlExpr(it) }
    }

    fun visitSqlDropIndex(drop: SqlDropIndex) {
        sqlBuilder.append("DROP INDEX ")
        drop.name?.let { visitSqlExpr(it) }
        // Only dialects that set dropIndexOnTable append ON and the table.
        if (dropIndexOnTable) {
            sqlBuilder.append(" ON ")
            drop.table?.let { visitSqlExpr(it) }
        }
    }

    /**
     * Open so that a dialect can print booleans another way; the base visitor appends TRUE or
     * FALSE.
     */
    open fun visitSqlBooleanExpr(expr: SqlBooleanExpr) {
        sqlBuilder.append(expr.toString())
    }

    /**
     * Central expression printer; an expression type not listed here prints nothing. Literals
     * print through their toString, so escaping happens in the node classes.
     */
    fun visitSqlExpr(expr: SqlExpr) {
        when (expr) {
            is SqlAllColumnExpr -> {
                // An owner-qualified star prints as "t".*, and a bare one prints as *.
                expr.owner?.let { sqlBuilder.append(quoteTable(it)).append(".") }
                sqlBuilder.append("*")
            }
            is SqlIdentifierExpr -> sqlBuilder.append(quoteTable(expr.name))
            is SqlPropertyExpr -> sqlBuilder.append(quoteTable(expr.owner)).append(".").append(quote(expr.name))
            is SqlBinaryExpr -> visitSqlBinaryExpr(expr)
            is SqlBooleanExpr -> visitSqlBooleanExpr(expr)
            is SqlNumberExpr, is SqlCharExpr, is SqlDateExpr, is SqlNullExpr -> sqlBuilder.append(expr.toString())
            is SqlListExpr<*> -> {
                sqlBuilder.append("(")
                printList(expr.items) { visitSqlExpr(it) }
                sqlBuilder.append(")")
            }
            is SqlInExpr -> {
                // A list or a subquery on the right side brings its own brackets.
                visitSqlExpr(expr.expr)
                sqlBuilder.append(if (expr.isNot) " NOT IN " else " IN ")
                visitSqlExpr(expr.inExpr)
            }
            is SqlSelectQueryExpr -> {
                sqlBuilder.append("(")
                visitSqlSelectQuery(expr.query)
                sqlBuilder.append(")")
            }
            is SqlSubQueryPredicateExpr -> {
                // Prints the keyword and a space, then the subquery, which SqlSelectQueryExpr puts
                // in brackets.
                sqlBuilder.append(expr.predicate.predicate).append(" ")
                visitSqlExpr(expr.select)
            }
            is SqlAggFunctionExpr -> {
                sqlBuilder.append(expr.name).append("(")
                if (expr.distinct) sqlBuilder.append("DISTINCT ")
                printList(expr.args) { visitSqlExpr(it) }
                sqlBuilder.append(")")
            }
            is SqlOverExpr -> visitSqlOverExpr(expr)
            is SqlExprFunctionExpr -> {
                sqlBuilder.append(expr.name).append("(")
                printList(expr.args) { visitSqlExpr(it) }
                sqlBuilder.append(")")
            }
        }
    }

    /** 与父运算符不同的 AND / OR 子表达式加括号 */
    fun visitSqlBinaryExpr(expr: SqlBinaryExpr) {
        // A child gets brackets only when it is an AND/OR whose operator differs from this one. a
        // AND (b OR c) keeps its brackets, (a AND b) AND c prints flat, and (a OR b) = c gets
        // brackets because = differs from OR. Children with other operators never get brackets.
        val visitChild = { child: SqlExpr ->
            val logic = listOf(SqlBinaryOperator.AND, SqlBinaryOperator.OR)
            if (child is SqlBinaryExpr && child.operator in logic && child.operator != expr.operator) {
                sqlBuilder.append("(")
                visitSqlExpr(child)
                sqlBuilder.append(")")
            } else {
                visitSqlExpr(child)
            }
        }
        visitChild(expr.left)
        sqlBuilder.append(" ").append(expr.operator.operator).append(" ")
        visitChild(expr.right)
    }

    /**
     * Prints the aggregate, then OVER with an optional PARTITION BY and an optional ORDER BY
     * separated by one space; when both lists are empty, the result is OVER ().
     */
    fun visitSqlOverExpr(expr: SqlOverExpr) {
        visitSqlExpr(expr.aggFun)
        sqlBuilder.append(" OVER (")
        if (expr.partitionBy.isNotEmpty()) {
            sqlBuilder.append("PARTITION BY ")
            printList(expr.partitionBy) { visitSqlExpr(it) }
        }
        if (expr.orderBy.isNotEmpty()) {
            if (expr.partitionBy.isNotEmpty()) sqlBuilder.append(" ")
            sqlBuilder.append("ORDER BY ")
            printList(expr.orderBy) {
                visitSqlExpr(it.expr)
                sqlBuilder.append(" ").append(it.order.order)
            }
        }
        sqlBuilder.append(")")
    }
}
