/*
 * Builds one SQL SELECT statement by changing a single SqlSelect tree through chained calls, each
 * of which returns the same builder, and renders it for the chosen dialect with toSqlString. The
 * from and join methods share the private joinLeft field, which holds the current left side of a
 * left-deep join chain, so from must run before any join. The execution methods (find, fetchCount,
 * page and the cursor-page family) build a copy of the tree with its limit, ordering or conditions
 * replaced, then run it through query with conn, which must be non-null. Cursor pages for the end
 * and for going back query in reversed order, then turnPage puts the rows back in the requested
 * order in memory.
 */
package query.select

import ast.expr.SqlAllColumnExpr
import ast.expr.SqlBinaryExpr
import ast.expr.SqlBinaryOperator
import ast.expr.SqlIdentifierExpr
import ast.expr.SqlPropertyExpr
import ast.limit.SqlLimit
import ast.order.SqlOrderBy
import ast.order.SqlOrderByOption
import ast.statement.select.SqlSelect
import ast.statement.select.SqlSelectQuery
import ast.table.SqlIdentifierTableSource
import ast.table.SqlJoinTableSource
import ast.table.SqlJoinType
import ast.table.SqlSubQueryTableSource
import ast.table.SqlTableSource
import database.DB
import database.DBConnection
import dsl.Clause
import dsl.OrderBy
import dsl.Query
import dsl.QueryColumn
import dsl.QueryTableColumn
import dsl.StandardFunction
import dsl.TableSchema
import java.math.BigDecimal
import java.sql.Connection
import java.sql.SQLException
import query.Page
import util.toSqlString
import visitor.checkOLAP
import visitor.getExpr
import visitor.getQueryExpr

/**
 * SELECT 查询构建器
 * 链式调用，逐步构建 SELECT 语句的所有部分，最终通过 sql() 输出 SQL 字符串
 *
 * @param db 目标数据库方言
 * @param conn 数据库连接
 * @param isTransaction 是否事务查询
 * @param dbConnection 数据库连接配置
 */
class Select(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false,
    override var dbConnection: DBConnection? = null
) : SelectQueryImpl() {
    /**
     * Builds with only a dialect, no connection and no transaction, so the builder can render SQL
     * but every execution method fails on conn!!.
     */
    constructor(db: DB) : this(db, null, false, null)

    /**
     * Exposes the tree to code typed as SelectQuery; from(select) and join(select) on another
     * builder embed this tree as a subquery.
     */
    override val select: SqlSelectQuery
        get() = sqlSelect

    override val dbType: DB
        get() = db

    /**
     * The one mutable statement tree that every builder method edits and every render or execution
     * reads.
     */
    val sqlSelect = SqlSelect()

    /**
     * Starts with a lone `*` item, so a builder never given columns renders all columns; the
     * select overloads look for exactly this single-`*` state and remove it before adding their
     * own items.
     */
    init {
        sqlSelect.addSelectItem(SqlAllColumnExpr())
    }

    /** 查询表名，别名 */
    fun from(table: String, alias: String? = null): Select {
        // Records the table as joinLeft so later joins wrap it, and replaces any earlier FROM,
        // including a join chain that was already built.
        val sqlFrom = SqlIdentifierTableSource(table)
        sqlFrom.alias = alias
        joinLeft = sqlFrom
        sqlSelect.from = sqlFrom
        return this
    }

    fun from(table: String): Select = from(table, null)

    /** 查询子查询，别名 */
    fun from(select: SelectQuery, alias: String? = null): Select {
        val sqlTable = SqlSubQueryTableSource(select.select, alias)
        joinLeft = sqlTable
        sqlSelect.from = sqlTable
        return this
    }

    fun from(select: SelectQuery): Select = from(select, null)

    /** 横向查询子查询 */
    fun fromLateral(select: SelectQuery): Select {
        // A lateral subquery gets no alias here; use alias(...) afterwards to name it.
        val sqlTable = SqlSubQueryTableSource(select.select, isLateral = true)
        joinLeft = sqlTable
        sqlSelect.from = sqlTable
        return this
    }

    /**
     * Only tableName is used from the schema object.
     */
    fun <T> from(table: T, alias: String? = null): Select where T : TableSchema {
        return from(table.tableName, alias)
    }

    fun <T> from(table: T): Select where T : TableSchema {
        return from(table.tableName, null)
    }

    /** 查询表名，别名 */
    fun alias(name: String): Select {
        // When FROM is a join, the right side (the table joined last) is renamed, so
        // from("a").join("b").alias("x") names b and not a; with no FROM set, the safe call makes
        // this a no-op.
        val from = sqlSelect.from
        if (from is SqlJoinTableSource) {
            from.right.alias = name
        } else {
            from?.alias = name
        }
        return this
    }

    /**
     * 设置表别名，并追加列别名
     */
    fun alias(tableName: String, vararg columnName: String): Select {
        // Column alias names are appended with addAll, so a second call adds to the names from the
        // first rather than replacing them.
        val from = sqlSelect.from
        if (from is SqlJoinTableSource) {
            from.right.alias = tableName
            from.right.columnAliasNames.addAll(columnName.toList())
        } else {
            from?.alias = tableName
            from?.columnAliasNames?.addAll(columnName.toList())
        }
        return this
    }

    /** 去重复查询 */
    fun distinct(): Select {
        sqlSelect.distinct = true
        return this
    }

    /**
     * 查询多列 Query 表达式
     */
    fun select(vararg query: Query): Select {
        // Only the initial lone `*` is cleared; any other items are kept, so repeated select calls
        // append columns. getQueryExpr converts each Query into an expression and optional alias
        // for the current dialect.
        if (sqlSelect.selectList.size == 1 && sqlSelect.selectList[0].expr is SqlAllColumnExpr) {
            sqlSelect.selectList.clear()
        }
        query.forEach {
            val item = getQueryExpr(it, db)
            sqlSelect.addSelectItem(item.expr, item.alias)
        }
        return this
    }

    /** 查询列 */
    operator fun invoke(query: List<Query>) = select(*query.toTypedArray())

    /** 查询某列 */
    operator fun invoke(query: Query) = select(*arrayOf(query))

    /** 查询多列 Query 表达式 */
    fun select(query: List<Query>) = select(*query.toTypedArray())

    /**
     * 查询某列
     */
    fun select(query: Query) = select(*arrayOf(query))

    /** 去重复查询多列 */
    fun selectDistinct(query: List<Query>) = distinct().select(*query.toTypedArray())

    /** 去重复查询某列 */
    fun selectDistinct(query: Query) = distinct().select(*arrayOf(query))

    /**
     * "*" 查询所有列
     */
    fun select(): Select {
        // If the list holds only the initial `*`, it is swapped for a new `*`; otherwise a `*` is
        // appended, e.g. select("a").select() renders a, *.
        if (sqlSelect.selectList.size == 1 && sqlSelect.selectList[0].expr is SqlAllColumnExpr) {
            sqlSelect.selectList.clear()
        }
        sqlSelect.addSelectItem(SqlAllColumnExpr())
        return this
    }


    /** 查询多列 */
    fun select(vararg columns: String): Select {
        // Each string is trimmed and split on single spaces: the first token is the column and, if
        // any space exists, the last token is the alias. For example, "u.id as uid" gives
        // SqlPropertyExpr("u","id") with alias uid, "u.*" gives all columns of u, and "name" gives
        // a plain identifier.
        if (sqlSelect.selectList.size == 1 && sqlSelect.selectList[0].expr is SqlAllColumnExpr) {
            sqlSelect.selectList.clear()
        }
        columns.forEach {
            val trim = it.trim()
            val split = trim.split(" ")
            val alias = if (trim.contains(" ")) {
                split.last()
            } else {
                null
            }
            val column = split.first()
            if (column.contains(".")) {
                val names = column.split(".")
                sqlSelect.addSelectItem(
                    if (names.last().contains("*")) {
                        SqlAllColumnExpr(names.first())
                    } else {
                        SqlPropertyExpr(names.first(), names.last())
                    }, alias
                )
            } else {
                sqlSelect.addSelectItem(
                    if (column.contains("*")) {
                        SqlAllColumnExpr()
                    } else {
                        SqlIdentifierExpr(column)
                    }, alias
                )
            }
        }
        return this
    }

    /** where条件 */
    fun where(query: Query): Select {
        // Each call hands its condition to addCondition; how several conditions combine is decided
        // by SqlSelect.
        sqlSelect.addCondition(getQueryExpr(query, db).expr)
        return this
    }

    /** 如果test()返回true才加入此条件 */
    fun where(test: () -> Boolean, query: Query): Select {
        // The test lambda runs once, at this call, not when the SQL is rendered.
        if (test()) {
            where(query)
        }
        return this
    }

    /** 如果test为true才加入此条件 */
    fun where(test: Boolean, query: Query): Select {
        if (test) {
            where(query)
        }
        return this
    }

    /** 分组查询的having条件 */
    fun having(query: Query): Select {
        sqlSelect.addHaving(getQueryExpr(query, db).expr)
        return this
    }

    /** 多列排序 */
    private fun orderBy(specification: SqlOrderByOption, vararg columns: Query) {
        // Appends to any existing ORDER BY items, so the order of calls is the sort priority.
        columns.forEach {
            val item = SqlOrderBy(getQueryExpr(it, db).expr, specification)
            sqlSelect.orderBy.add(item)
        }
    }

    /**
     * 使用多个字段，升序排序
     */
    fun orderByAsc(vararg columns: String): Select {
        // Plain column names are wrapped with Clause.column before conversion.
        orderBy(SqlOrderByOption.ASC, *(columns.map { Clause.column(it) }.toTypedArray()))
        return this
    }

    /**
     * 使用多个字段，升序排序
     */
    fun orderByAsc(vararg columns: Query): Select {
        orderBy(SqlOrderByOption.ASC, *columns)
        return this
    }

    /** 使用多个字段，升序排序 */
    fun orderByAsc(columns: List<Query>) = orderByAsc(*columns.toTypedArray())

    /** 使用某个字段，升序排序 */
    fun orderByAsc(column: Query) = orderByAsc(*arrayOf(column))

    /** 使用多个字段，降序排序 */
    fun orderByDesc(vararg columns: String): Select {
        orderBy(SqlOrderByOption.DESC, *(columns.map { Clause.column(it) }.toTypedArray()))
        return this
    }

    /**
     * 使用多个字段，降序排序
     */
    fun orderByDesc(vararg columns: Query): Select {
        orderBy(SqlOrderByOption.DESC, *columns)
        return this
    }

    /** 使用多个字段，降序排序 */
    fun orderByDesc(columns: List<Query>) = orderByDesc(*columns.toTypedArray())

    /** 使用某个字段，降序排序 */
    fun orderByDesc(column: Query) = orderByDesc(*arrayOf(column))

    /** 排序 */
    fun orderBy(vararg orderBy: OrderBy): Select {
        // Each OrderBy carries its own direction, so one call can mix ascending and descending
        // keys.
        orderBy.forEach {
            orderBy(it.order, it.query)
        }
        return this
    }

    /** 排序 */
    fun orderBy(orderByList: List<OrderBy>) = orderBy(*orderByList.toTypedArray())

    /** 排序 */
    fun orderBy(orderBy: OrderBy) = orderBy(*arrayOf(orderBy))

    /** 获取数据限制 */
    fun limit(count: Int, offset: Int): Select {
        // Replaces any earlier limit, including its offset.
        val limit = SqlLimit(count, offset)
        sqlSelect.limit = limit
        return this
    }

    /**
     * Resets the offset to 0 even if one was set before.
     */
    fun limit(count: Int): Select = limit(count, 0)

    /** 获取数据的位置偏移 */
    fun offset(offset: Int): Select {
        // Only changes an existing limit; with no prior limit(...) call the safe call does
        // nothing, so limit must come before offset.
        sqlSelect.limit?.offset = offset
        return this
    }

    /** 分组 */
    fun groupBy(vararg columns: Query): Select {
        // Appends each expression, keeping earlier groupBy calls.
        columns.forEach {
            val expr = getQueryExpr(it, db).expr
            sqlSelect.groupBy.add(expr)
        }
        return this
    }

    /** 分组 */
    fun groupBy(column: Query) = groupBy(*arrayOf(column))

    /** 分组 */
    fun groupBy(columns: List<Query>) = groupBy(*columns.toTypedArray())

    /** 分组 */
    fun groupBy(vararg columns: String) = groupBy(*columns.map { QueryColumn(it) }.toTypedArray())

    /** 左关联表名 */
    private lateinit var joinLeft: SqlTableSource

    /**
     * 关联表名
     * @param table 表名
     * @param joinType 关联方式
     */
    private fun join(table: String, joinType: SqlJoinType): Select {
        // Wraps the current left side, building a left-deep tree: from("a").join("b").join("c")
        // yields ((a JOIN b) JOIN c); both FROM and joinLeft then point at the newest join.
        val items = SqlJoinTableSource(
            joinLeft,
            joinType,
            SqlIdentifierTableSource(table)
        )
        sqlSelect.from = items
        joinLeft = items
        return this
    }

    /**
     * 关联查询
     * @param table 查询
     * @param joinType 关联方式
     */
    private fun join(table: SelectQuery, joinType: SqlJoinType, isLateral: Boolean = false): Select {
        // Same chaining as the table overload, but the right side is a subquery that can be marked
        // lateral.
        val items = SqlJoinTableSource(
            joinLeft,
            joinType,
            SqlSubQueryTableSource(table.select, isLateral = isLateral)
        )
        sqlSelect.from = items
        joinLeft = items
        return this
    }

    /** 关联条件，多表关联查询时调用，如果和多个表关联，应当跟在对应的join后面 */
    fun on(on: Query): Select {
        // Sets the condition only on the outermost (latest) join, so on must follow its own join
        // call; a second on before another join overwrites the first, and with no join FROM
        // nothing happens.
        val from = sqlSelect.from
        if (from is SqlJoinTableSource) {
            from.on = getQueryExpr(on, db).expr
        }
        return this
    }

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun join(table: String) = join(table, SqlJoinType.JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun join(table: TableSchema) = join(table.tableName, SqlJoinType.JOIN)


    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun join(table: SelectQuery) = join(table, SqlJoinType.JOIN)

    /** 横向子查询关联 */
    fun joinLateral(table: SelectQuery) = join(table, SqlJoinType.JOIN, true)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun leftJoin(table: String) = join(table, SqlJoinType.LEFT_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun leftJoin(table: TableSchema) = join(table.tableName, SqlJoinType.LEFT_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun leftJoin(table: SelectQuery) = join(table, SqlJoinType.LEFT_JOIN)

    /** 左横向子查询关联 */
    fun leftJoinLateral(table: SelectQuery) = join(table, SqlJoinType.LEFT_JOIN, true)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun rightJoin(table: String) = join(table, SqlJoinType.RIGHT_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun rightJoin(table: TableSchema) = join(table.tableName, SqlJoinType.RIGHT_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun rightJoin(table: SelectQuery) = join(table, SqlJoinType.RIGHT_JOIN)

    /** 右横向子查询关联 */
    fun rightJoinLateral(table: SelectQuery) = join(table, SqlJoinType.RIGHT_JOIN, true)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun innerJoin(table: String) = join(table, SqlJoinType.INNER_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun innerJoin(table: TableSchema) = join(table.tableName, SqlJoinType.INNER_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun innerJoin(table: SelectQuery) = join(table, SqlJoinType.INNER_JOIN)

    /** 内横向子查询关联 */
    fun innerJoinLateral(table: SelectQuery) = join(table, SqlJoinType.INNER_JOIN, true)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun crossJoin(table: String) = join(table, SqlJoinType.CROSS_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun crossJoin(table: TableSchema) = join(table.tableName, SqlJoinType.CROSS_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun crossJoin(table: SelectQuery) = join(table, SqlJoinType.CROSS_JOIN)

    /** 交叉横向子查询关联 */
    fun crossJoinLateral(table: SelectQuery) = join(table, SqlJoinType.CROSS_JOIN, true)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun fullJoin(table: String) = join(table, SqlJoinType.FULL_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun fullJoin(table: TableSchema) = join(table.tableName, SqlJoinType.FULL_JOIN)

    /** 关联方式联表，用法参照 Query 构建的sql条件 */
    fun fullJoin(table: SelectQuery) = join(table, SqlJoinType.FULL_JOIN)

    /** 全横向子查询关联 */
    fun fullJoinLateral(table: SelectQuery) = join(table, SqlJoinType.FULL_JOIN, true)

    /**
     * 加锁查询（FOR UPDATE）
     */
    fun forUpdate(): Select {
        // The dialect check runs before the flag is set, so if it throws, the tree is left without
        // FOR UPDATE.
        db.checkOLAP()
        sqlSelect.forUpdate = true
        return this
    }

    /**
     * 获取sql语句
     */
    override fun sql(): String {
        // An empty select list gets a `*` added; this changes the builder itself, not just the
        // output.
        if (sqlSelect.selectList.isEmpty()) {
            select()
        }
        return sqlSelect.toSqlString(db)
    }

    /**
     * 获取sql语句条件总数目，即count函数
     */
    fun fetchCountSql(): String {
        // Counts over the same FROM, WHERE and GROUP BY: the limit is dropped on copy, and the
        // select list and ORDER BY are cleared and replaced by a count column aliased "count".
        val countSql = sqlSelect.copy(limit = null)
        countSql.selectList.clear()
        countSql.orderBy.clear()
        countSql.addSelectItem(getQueryExpr(StandardFunction.count(), db).expr, "count")
        return countSql.toSqlString(db)
    }

    /**
     * 获取分好页的sql语句
     * @param pageSize 页面大小
     * @param pageNumber 页码，此值应当大于0
     */
    fun pageSql(pageSize: Int, pageNumber: Int): String {
        if (sqlSelect.selectList.isEmpty()) {
            select()
        }
        // Pages are 1-based: pageSize 20 and pageNumber 3 give offset 40; pageNumber 0 or negative
        // is treated as page 1.
        val offset = if (pageNumber <= 1) 0 else pageSize * (pageNumber - 1)
        val limit = SqlLimit(pageSize, offset)
        val pageSelectSql = sqlSelect.copy(limit = limit)
        return pageSelectSql.toSqlString(db)
    }

    /**
     * 查询数据库第一条数据，有则返回，没有则返回null
     * @param bind 数据结果的内容映射，若非数据库类型，凭此bind来锁定具体的转换
     */
    fun <T> find(bind: (List<Map<String, Any>>) -> List<T>): T? {
        // Keeps any offset already set on the builder but forces one row, so offset(5) makes find
        // return the sixth row; null is returned only when the query yields no rows.
        val limit = SqlLimit(1, sqlSelect.limit?.offset ?: 0)
        val pageSelectSql = sqlSelect.copy(limit = limit)
        val sql = pageSelectSql.toSqlString(db)
        val list = query(sql, isTransaction, conn!!, dbConnection)
        if (list.isEmpty()) return null
        return bind(list)[0]
    }

    /**
     * 查询数据库第一条数据，有则返回，没有则返回null
     * @param clazz 通过指定的kotlin类来映射数据结果
     */
    fun <T> find(clazz: Class<T>): T? = find { bind(clazz, it) }

    /**
     * 查询数据库第一条数据，有则返回，没有则返回null
     */
    inline fun <reified T> find(): T? = find { bind<T>(it) }

    /**
     * 查询数据库第一条数据，有则返回，没有则返回null，映射为Map类型
     */
    fun findMap(): Map<String, Any>? = find { it }

    /**
     * Runs the same count statement as fetchCountSql and reads only the first row's "count",
     * converted through Number so any numeric driver type works; with GROUP BY this is the count
     * of the first group only.
     */
    override fun fetchCount(): Long {
        val countSql = sqlSelect.copy(limit = null)
        countSql.selectList.clear()
        countSql.orderBy.clear()
        countSql.addSelectItem(getQueryExpr(StandardFunction.count(), db).expr, "count")
        val sql = countSql.toSqlString(db)
        val result = query(sql, isTransaction, conn!!, dbConnection)[0]
        return (result["count"] as Number).toLong()
    }

    /**
     * 分页查询
     * @param pageSize 页面大小，此值应当大于0
     * @param pageNumber 页码，此值应当大于0
     * @param needCount 是否需要获取总数目
     * @param bind 数据结果的内容映射，若非数据库类型，凭此bind来锁定具体的转换
     */
    fun <T> page(
        pageSize: Int,
        pageNumber: Int,
        needCount: Boolean = true,
        bind: (List<Map<String, Any>>) -> List<T>
    ): Page<T> {
        // pageSize 0 skips the data query and returns empty data, but the count query still runs
        // when needCount is true.
        val data = if (pageSize == 0) {
            listOf()
        } else {
            // Same 1-based offset rule as pageSql.
            val offset = if (pageNumber <= 1) 0 else pageSize * (pageNumber - 1)
            val limit = SqlLimit(pageSize, offset)
            val pageSql = sqlSelect.copy(limit = limit)
            val sql = pageSql.toSqlString(db)
            val list = query(sql, isTransaction, conn!!, dbConnection)
            bind(list)
        }
        // With needCount false the total stays 0, which also forces totalPage to 0.
        val totalCount = if (needCount) fetchCount() else 0L
        // Ceiling division: 45 rows at pageSize 20 give 45/20 = 2, remainder 5, so 3 pages; 40
        // rows give exactly 2.
        val totalPage = when {
            totalCount == 0L -> 0L
            pageSize == 0 -> 0L
            totalCount % pageSize == 0L -> totalCount / pageSize
            else -> totalCount / pageSize + 1
        }
        return Page(totalPage, totalCount, data)
    }

    /**
     * 分页查询
     * @param clazz 通过指定的kotlin类来映射数据结果
     * @param pageSize 页面大小，此值应当大于0
     * @param pageNumber 页码，此值应当大于0
     * @param needCount 是否需要获取总数目
     */
    fun <T> page(
        clazz: Class<T>, pageSize: Int, pageNumber: Int, needCount: Boolean = true
    ): Page<T> = page(pageSize, pageNumber, needCount) { bind(clazz, it) }

    /**
     * 分页查询
     * @param pageSize 页面大小，此值应当大于0
     * @param pageNumber 页码，此值应当大于0
     * @param needCount 是否需要获取总数目
     */
    inline fun <reified T> page(
        pageSize: Int, pageNumber: Int, needCount: Boolean = true
    ): Page<T> = page(pageSize, pageNumber, needCount) { bind<T>(it) }

    /**
     * 分页查询
     * @param pageSize 页面大小，此值应当大于0
     * @param pageNumber 页码，此值应当大于0
     * @param needCount 是否需要获取总数目
     * @return 分页内容，结果映射为Map类型
     */
    fun pageMap(pageSize: Int, pageNumber: Int, needCount: Boolean = true): Page<Map<String, Any>> =
        page(pageSize, pageNumber, needCount) { it }

    /**
     * 翻页逻辑
     */
    private fun turnPage(
        result: List<Map<String, Any>>,
        sort: OrderBy
    ): List<Map<String, Any>> {
        // The sort key must be a plain or table-qualified column, because only its bare column
        // name is used to look up values in each row map.
        val sortName = when (val query = sort.query) {
            is QueryColumn -> query.column
            is QueryTableColumn -> query.column
            else -> throw SQLException("此分页方式的排序需要使用列名")
        }
        val sortList = result
            .map {
                // Each row is paired with its sort value; only these comparable types are allowed,
                // and a missing or null value matches no branch and throws TypeCastException.
                it to when (val s = it[sortName]) {
                    is Int, is Long, is Short, is Byte,
                    is Char, is Float, is Double,
                    is BigDecimal, is String, is Boolean -> s
                    is java.sql.Date -> s
                    else -> throw TypeCastException("字段类型不可用来排序")
                }
            }
        // Re-sorts in the requested direction after the database returned rows in reversed order;
        // for ascending order, rows fetched as 10, 9, 8 become 8, 9, 10.
        val sortedList = if (sort.order == SqlOrderByOption.ASC) {
            sortList.sortedWith(compareBy { it.second as Comparable<*> })
        } else {
            sortList.sortedWith(compareByDescending { it.second as Comparable<*> })
        }
        // Drops the sort keys and keeps the reordered rows.
        return sortedList.map { it.first }
    }

    /**
     * 游标分页的第一页，按sort排序取前pageSize行
     */
    fun <T> firstPage(
        sort: OrderBy,
        pageSize: Int,
        bind: (List<Map<String, Any>>) -> List<T>
    ): List<T> {
        // Works on a copy whose ORDER BY is replaced by the single sort key and whose limit
        // becomes pageSize at offset 0, so the builder's own ordering and limit are ignored.
        val list = sqlSelect.copy().also {
            it.orderBy.clear()
            it.orderBy.add(SqlOrderBy(getQueryExpr(sort.query, db).expr, sort.order))
            it.limit = SqlLimit(pageSize, 0)
        }.let {
            query(it.toSqlString(db), isTransaction, conn!!, dbConnection)
        }
        return bind(list)
    }

    /**
     * 游标分页的第一页，按sort排序取前pageSize行
     */
    fun <T> firstPage(clazz: Class<T>, sort: OrderBy, pageSize: Int): List<T> =
        firstPage(sort, pageSize) { bind(clazz, it) }

    /**
     * 游标分页的第一页，按sort排序取前pageSize行
     */
    inline fun <reified T> firstPage(sort: OrderBy, pageSize: Int): List<T> =
        firstPage(sort, pageSize) { bind<T>(it) }

    /**
     * 游标分页的第一页，按sort排序取前pageSize行
     * @return 分页内容，结果映射为Map类型
     */
    fun firstPageMap(sort: OrderBy, pageSize: Int): List<Map<String, Any>> =
        firstPage(sort, pageSize) { it }

    /**
     * 游标分页的最后一页，按反向排序查询后再恢复为sort的顺序
     */
    fun <T> lastPage(
        sort: OrderBy,
        pageSize: Int,
        bind: (List<Map<String, Any>>) -> List<T>
    ): List<T> {
        // Queries with the direction turned so the database returns the final pageSize rows first.
        // For ascending ids 1..100 with pageSize 10, it fetches 100..91, which turnPage restores
        // to 91..100.
        val list = sqlSelect.copy().also {
            it.orderBy.clear()
            it.orderBy.add(
                SqlOrderBy(getQueryExpr(sort.query, db).expr,
                    sort.order.turn())
            )
            it.limit = SqlLimit(pageSize, 0)
        }.let {
            query(it.toSqlString(db), isTransaction, conn!!, dbConnection)
        }
        // An empty result returns before turnPage, so no sort column lookup is attempted.
        if (list.isEmpty()) return listOf()
        return bind(turnPage(list, sort))
    }

    /**
     * 游标分页的最后一页，按反向排序查询后再恢复为sort的顺序
     */
    fun <T> lastPage(clazz: Class<T>, sort: OrderBy, pageSize: Int): List<T> =
        lastPage(sort, pageSize) { bind(clazz, it) }

    /**
     * 游标分页的最后一页，按反向排序查询后再恢复为sort的顺序
     */
    inline fun <reified T> lastPage(sort: OrderBy, pageSize: Int): List<T> =
        lastPage(sort, pageSize) { bind<T>(it) }

    /**
     * 游标分页的最后一页，按反向排序查询后再恢复为sort的顺序
     * @return 分页内容，结果映射为Map类型
     */
    fun lastPageMap(sort: OrderBy, pageSize: Int): List<Map<String, Any>> =
        lastPage(sort, pageSize) { it }

    /**
     * 向上翻页，获取排序字段在游标value之前的一页数据
     */
    fun <T> previousPage(
        sort: OrderBy,
        value: Any,
        pageSize: Int,
        bind: (List<Map<String, Any>>) -> List<T>
    ): List<T> {
        // Reverses the order and keeps rows strictly before the cursor, so the rows nearest the
        // cursor come back first. For ascending order, value 50 and pageSize 10, it fetches 49..40
        // (for contiguous ids), which turnPage restores to 40..49.
        val list = sqlSelect.copy().also {
            it.orderBy.clear()
            it.orderBy.add(
                SqlOrderBy(getQueryExpr(sort.query, db).expr,
                    sort.order.turn())
            )
            it.limit = SqlLimit(pageSize, 0)
            // Ascending order needs values below the cursor (LT); descending needs values above it
            // (GT). Strict comparison leaves out the cursor row and any row with an equal sort
            // value.
            val operator = if (SqlOrderByOption.ASC == sort.order) {
                SqlBinaryOperator.LT
            } else {
                SqlBinaryOperator.GT
            }
            it.addCondition(
                SqlBinaryExpr(
                    getQueryExpr(sort.query, db).expr,
                    operator,
                    getExpr(value)
                )
            )
        }.let {
            query(it.toSqlString(db), isTransaction, conn!!, dbConnection)
        }
        if (list.isEmpty()) return listOf()
        return bind(turnPage(list, sort))
    }

    /**
     * 向上翻页，获取排序字段在游标value之前的一页数据
     */
    fun <T> previousPage(clazz: Class<T>, sort: OrderBy, value: Any, pageSize: Int): List<T> =
        previousPage(sort, value, pageSize) { bind(clazz, it) }

    /**
     * 向上翻页，获取排序字段在游标value之前的一页数据
     */
    inline fun <reified T> previousPage(sort: OrderBy, value: Any, pageSize: Int): List<T> =
        previousPage(sort, value, pageSize) { bind<T>(it) }

    /**
     * 向上翻页，获取排序字段在游标value之前的一页数据
     * @return 分页内容，结果映射为Map类型
     */
    fun previousPageMap(sort: OrderBy, value: Any, pageSize: Int): List<Map<String, Any>> =
        previousPage(sort, value, pageSize) { it }

    /**
     * 向下翻页，获取排序字段在游标value之后的一页数据
     */
    fun <T> nextPage(
        sort: OrderBy,
        value: Any,
        pageSize: Int,
        bind: (List<Map<String, Any>>) -> List<T>
    ): List<T> {
        // Keeps the requested order and takes rows strictly after the cursor, so no in-memory
        // reordering is needed. For ascending order, value 50 and pageSize 10 give 51..60 for
        // contiguous ids; rows whose sort value equals the cursor are skipped.
        val list = sqlSelect.copy().also {
            it.orderBy.clear()
            it.orderBy.add(SqlOrderBy(getQueryExpr(sort.query, db).expr, sort.order))
            it.limit = SqlLimit(pageSize, 0)
            // Ascending order continues with greater values (GT); descending continues with
            // smaller ones (LT).
            val operator =
                if (SqlOrderByOption.ASC == sort.order) {
                    SqlBinaryOperator.GT
                } else {
                    SqlBinaryOperator.LT
                }
            it.addCondition(
                SqlBinaryExpr(
                    getQueryExpr(sort.query, db).expr,
                    operator,
                    getExpr(value)
                )
            )
        }.let {
            query(it.toSqlString(db), isTransaction, conn!!, dbConnection)
        }
        return bind(list)
    }

    /**
     * 向下翻页，获取排序字段在游标value之后的一页数据
     */
    fun <T> nextPage(clazz: Class<T>, sort: OrderBy, value: Any, pageSize: Int): List<T> =
        nextPage(sort, value, pageSize) { bind(clazz, it) }

    /**
     * 向下翻页，获取排序字段在游标value之后的一页数据
     */
    inline fun <reified T> nextPage(sort: OrderBy, value: Any, pageSize: Int): List<T> =
        nextPage(sort, value, pageSize) { bind<T>(it) }

    /**
     * 向下翻页，获取排序字段在游标value之后的一页数据
     * @return 分页内容，结果映射为Map类型
     */
    fun nextPageMap(sort: OrderBy, value: Any, pageSize: Int): List<Map<String, Any>> =
        nextPage(sort, value, pageSize) { it }
}
