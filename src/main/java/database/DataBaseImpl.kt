/*
 * Builds query and statement objects over one shared database context: every factory passes the
 * same db, connection and isTransaction into a new builder (Select, Update, Insert, Delete, DDL
 * and others). Most returned builders still need more calls before they run, while the
 * entity-taking update, insert, delete and save overloads run at once and return the count from
 * exec. Entity helpers read the entity class's companion object as a TableSchema for the table
 * name, and its QueryTableColumn properties for the columns and primary key. Data-changing entry
 * points call db.checkOLAP() before building anything, but the four DDL factories do not.
 */
package database

import ast.expr.SqlIdentifierExpr
import ast.statement.upsert.SqlUpsert
import dsl.OrderBy
import dsl.Query
import dsl.QueryTableColumn
import dsl.TableSchema
import java.sql.SQLException
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import query.Page
import query.ddl.CreateIndex
import query.ddl.CreateTable
import query.ddl.DropIndex
import query.ddl.DropTable
import query.delete.Delete
import query.insert.Insert
import query.insert.NativeInsert
import query.select.NativeSelect
import query.select.Select
import query.select.ValuesSelect
import query.select.WithSelect
import query.truncate.Truncate
import query.update.Update
import util.toSqlString
import visitor.checkOLAP
import visitor.getExpr

/**
 * Abstract because db, connection and isTransaction are not defined here; a subclass must supply
 * them before any factory works.
 */
abstract class DataBaseImpl: DataBase {
    override fun select(vararg columns: String): Select {
        val select = Select(db, connection, isTransaction)
        select.select(*columns)
        return select
    }

    /**
     * The Query, List<Query> and vararg Query overloads differ in what they call on the new
     * Select: invoke takes one Query or a list, while select takes the spread array.
     */
    override fun select(query: Query): Select {
        val select = Select(db, connection, isTransaction)
        select.invoke(query)
        return select
    }

    override fun select(query: List<Query>): Select {
        val select = Select(db, connection, isTransaction)
        select.invoke(query)
        return select
    }

    override fun select(vararg query: Query): Select {
        val select = Select(db, connection, isTransaction)
        select.select(*query)
        return select
    }

    override fun select(): Select {
        return Select(db, connection, isTransaction)
    }

    /**
     * Each arg is rendered with getExpr(it).toString() and spliced into the SQL text as is.
     * Placeholders are filled left to right. Extra args are dropped once no "?" is left, and with
     * too few args the remaining "?" stay in the text.
     */
    override fun nativeSelect(sql: String, vararg arg: Any?): NativeSelect {
        val argList = arg.map { getExpr(it).toString() }
        var nativeSql = sql
        // With no "?" in sql, every arg is ignored and the text is used unchanged.
        if(sql.contains("?")) {
            // Fill placeholders in order without searching inside values already substituted
            var from = 0
            argList.forEach {
                val index = nativeSql.indexOf("?", from)
                if(index >= 0) {
                    nativeSql = nativeSql.replaceRange(index, index + 1, it)
                    // Moving past the inserted text keeps a "?" inside a value from being taken as
                    // the next placeholder. For example, "? , ?" whose first arg renders as '?' (3
                    // chars) gives "'?' , ?", so from becomes 3 and the next search finds the real
                    // placeholder at 6.
                    from = index + it.length
                }
            }
        }
        return NativeSelect(db, nativeSql, connection, isTransaction)
    }

    override fun with(): WithSelect {
        return WithSelect(db, connection, isTransaction)
    }

    /**
     * Each vararg list becomes one row, added in the order given.
     */
    override fun values(vararg value: List<Any?>): ValuesSelect {
        val values = ValuesSelect(db, connection, isTransaction)
        value.forEach {
            values.addRow(it)
        }
        return values
    }

    /**
     * Single-key lookup. The companion object must exist and be a TableSchema; a companion of
     * another type fails the cast with ClassCastException. A composite key throws SQLException,
     * because one value cannot fill several key columns.
     */
    inline fun <reified T> find(primaryKey: Any): T? {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        // Calls every declared property getter on the companion instance and keeps only the
        // primary-key QueryTableColumn values. The map key is not used here.
        val pkCols = T::class.companionObjectInstance!!::class.declaredMemberProperties
            .map { it.getter.call(T::class.companionObjectInstance) }
            .filterIsInstance<QueryTableColumn>()
            .filter { it.primaryKey }
        if(pkCols.isEmpty()) {
            throw Exception("实体类的伴生对象中没有设置主键字段")
        }
        if(pkCols.size > 1) {
            throw SQLException("主键字段数量和传入的参数不匹配")
        }
        val pkCol = pkCols[0]
        val select = select().from(tableName).where(pkCol eq primaryKey)
        return select.find<T>()
    }

    /**
     * Composite-key lookup. Keys are matched against companion property names, not column names.
     * The number of pairs must equal the number of key properties, and every name must be one of
     * them, otherwise SQLException.
     */
    inline fun <reified T> find(primaryKeys: List<Pair<String, Any?>>): T? {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val pkCols = T::class.companionObjectInstance!!::class.declaredMemberProperties
            .map { it.name to it.getter.call(T::class.companionObjectInstance) }
            .filter { it.second is QueryTableColumn }
            .map { it.first to it.second as QueryTableColumn }
            .filter { it.second.primaryKey }
            .toMap()
        if(pkCols.isEmpty()) {
            throw Exception("实体类的伴生对象中没有设置主键字段")
        }
        if(pkCols.size != primaryKeys.size) {
            throw SQLException("主键字段数量和传入的参数不匹配")
        }
        val select = select().from(tableName)
        primaryKeys.forEach {
            if(pkCols.containsKey(it.first)) {
                val column = pkCols[it.first]!!
                // Called once per pair, in the order of primaryKeys, on the same Select.
                select.where(column eq it.second)
            } else {
                throw SQLException("主键字段名和传入的参数不匹配")
            }
        }
        return select.find<T>()
    }

    inline fun <reified T> find(primaryKeys: Map<String, Any?>): T? {
        // A Map cannot hold duplicate names, so this goes straight to the pair-list overload.
        return find(primaryKeys.toList())
    }

    /**
     * Loads every row of the table with no filter.
     */
    inline fun <reified T> queryAll(): List<T> {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.query<T>()
    }

    /**
     * Same table resolution; pageSize, pageNumber and needCount pass unchanged to Select.page.
     */
    inline fun <reified T> page(pageSize: Int, pageNumber: Int, needCount: Boolean = true): Page<T> {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.page<T>(pageSize, pageNumber, needCount)
    }

    /**
     * Counts every row of the table, since no where is added.
     */
    inline fun <reified T> fetchCount(): Long {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.fetchCount()
    }

    /**
     * firstPage, lastPage, previousPage and nextPage share this table resolution and pass sort,
     * pageSize and any value unchanged to the same-named Select method.
     */
    inline fun <reified T> firstPage(sort: OrderBy, pageSize: Int): List<T> {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.firstPage<T>(sort, pageSize)
    }

    inline fun <reified T> lastPage(sort: OrderBy, pageSize: Int): List<T> {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.lastPage<T>(sort, pageSize)
    }

    inline fun <reified T> previousPage(sort: OrderBy, value: Any, pageSize: Int): List<T> {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.previousPage<T>(sort, value, pageSize)
    }

    inline fun <reified T> nextPage(sort: OrderBy, value: Any, pageSize: Int): List<T> {
        if(T::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val tableName = (T::class.companionObjectInstance as TableSchema).tableName
        val select = select().from(tableName)
        return select.nextPage<T>(sort, value, pageSize)
    }

    fun update(table: String): Update {
        db.checkOLAP()
        val update = Update(db, connection, isTransaction)
        update.update(table)
        return update
    }

    fun update(table: TableSchema): Update {
        db.checkOLAP()
        val update = Update(db, connection, isTransaction)
        update.update(table)
        return update
    }

    /**
     * Runs at once and returns the exec result, unlike the table overloads, which return a
     * builder.
     */
    fun update(entity: Any): Int {
        db.checkOLAP()
        val update = Update(db, connection, isTransaction)
        update.update(entity)
        return update.exec()
    }

    /**
     * A String table gets a NativeInsert, while a TableSchema gets the typed Insert.
     */
    fun insert(table: String): NativeInsert {
        db.checkOLAP()
        val insert = NativeInsert(db, connection, isTransaction)
        insert.into(table)
        return insert
    }

    fun insert(table: TableSchema): Insert {
        db.checkOLAP()
        val insert = Insert(db, connection, isTransaction)
        insert.into(table)
        return insert
    }

    fun insert(entity: Any): Int {
        db.checkOLAP()
        val insert = Insert(db, connection, isTransaction)
        insert.insert(entity)
        return insert.exec()
    }

    /**
     * The whole list goes to a single Insert and one exec.
     */
    fun insert(entity: List<Any?>): Int {
        db.checkOLAP()
        val insert = Insert(db, connection, isTransaction)
        insert.insert(entity)
        return insert.exec()
    }

    /**
     * Builds an SqlUpsert straight from reflection instead of through a builder. Columns come from
     * the companion's QueryTableColumn properties, key columns become primaryColumns, and all
     * others become updateColumns. A missing companion throws Exception, but a missing key throws
     * SQLException.
     */
    fun save(entity: Any): Int {
        db.checkOLAP()
        if(entity::class.companionObjectInstance == null) {
            throw Exception("实体类需要添加伴生对象")
        }
        val table = (entity::class.companionObjectInstance as TableSchema)
        val tableName = table.tableName
        val properties = table::class.declaredMemberProperties
            .map { it.name to it.getter.call(table) }
            .filter { it.second is QueryTableColumn }
            .map { it.first to it.second as QueryTableColumn }
        val primaryColumns = properties.filter { it.second.primaryKey }.map { SqlIdentifierExpr(it.second.column) }
        if(primaryColumns.isEmpty()) {
            throw SQLException("实体类的伴生对象中没有设置主键字段")
        }
        val columns = properties.map { SqlIdentifierExpr(it.second.column) }
        val updateColumns = properties.filter { !it.second.primaryKey }.map { SqlIdentifierExpr(it.second.column) }
        // Entity values are looked up by property name, so each companion column property needs an
        // entity property with the same name. A name missing on the entity gives null, which is
        // passed to getExpr.
        val propertiesMap = entity::class.declaredMemberProperties
            .map { it.name to it.getter.call(entity) }
            .toMap()
        // Values follow the order of properties, so value i lines up with columns entry i.
        val value = properties.map { getExpr(propertiesMap[it.first]) }
        val upsert = SqlUpsert(SqlIdentifierExpr(tableName)).apply {
            this.columns.addAll(columns)
            this.primaryColumns.addAll(primaryColumns)
            this.updateColumns.addAll(updateColumns)
            this.value.addAll(value)
        }
        val sql = upsert.toSqlString(db)
        // Inside a transaction the shared connection must stay open for later statements.
        // Otherwise use closes it after this one statement, even when exec throws.
        return if (isTransaction) connection.exec(sql) else connection.use { it.exec(sql) }
    }


    fun delete(table: String): Delete {
        db.checkOLAP()
        val delete = Delete(db, connection, isTransaction)
        delete.from(table)
        return delete
    }

    fun delete(table: TableSchema): Delete {
        db.checkOLAP()
        val delete = Delete(db, connection, isTransaction)
        delete.from(table)
        return delete
    }

    /**
     * Runs the delete built from the entity at once and returns the exec result.
     */
    fun delete(entity: Any): Int {
        db.checkOLAP()
        val delete = Delete(db, connection, isTransaction)
        delete.delete(entity)
        return delete.exec()
    }

    /**
     * deleteById and both key-based delete overloads leave key resolution to the Delete builder
     * and run it immediately.
     */
    inline fun <reified T> deleteById(primaryKey: Any): Int {
        db.checkOLAP()
        val delete = Delete(db, connection, isTransaction)
        delete.deleteById<T>(primaryKey)
        return delete.exec()
    }

    inline fun <reified T> delete(primaryKeys: List<Pair<String, Any?>>): Int {
        db.checkOLAP()
        val delete = Delete(db, connection, isTransaction)
        delete.delete<T>(primaryKeys)
        return delete.exec()
    }

    inline fun <reified T> delete(primaryKeys: Map<String, Any?>): Int {
        db.checkOLAP()
        val delete = Delete(db, connection, isTransaction)
        delete.delete<T>(primaryKeys)
        return delete.exec()
    }

    /**
     * Builds a Truncate for the table; it does not run until used further.
     */
    fun truncate(table: String): Truncate {
        db.checkOLAP()
        val truncate = Truncate(db, connection, isTransaction)
        truncate.truncate(table)
        return truncate
    }

    fun truncate(table: TableSchema): Truncate {
        db.checkOLAP()
        val truncate = Truncate(db, connection, isTransaction)
        truncate.truncate(table)
        return truncate
    }

    /**
     * The DDL factories that follow skip db.checkOLAP(), unlike update, insert, delete and
     * truncate.
     */
    fun dropTable(table: String): DropTable {
        val dropTable = DropTable(db, connection, isTransaction)
        dropTable.drop(table)
        return dropTable
    }

    fun dropIndex(indexName: String): DropIndex {
        val dropIndex = DropIndex(db, connection, isTransaction)
        dropIndex.drop(indexName)
        return dropIndex
    }

    fun createTable(table:String): CreateTable {
        val createTable = CreateTable(db, connection, isTransaction)
        createTable.create(table)
        return createTable
    }

    fun createIndex(indexName: String): CreateIndex {
        val createIndex = CreateIndex(db, connection, isTransaction)
        createIndex.create(indexName)
        return createIndex
    }

    /**
     * Same as createIndex, except createUnique is called instead of create.
     */
    fun createUniqueIndex(indexName: String): CreateIndex {
        val createIndex = CreateIndex(db, connection, isTransaction)
        createIndex.createUnique(indexName)
        return createIndex
    }

}
