/*
 * Runs a built SELECT statement and turns its rows into Kotlin values. The set operations wrap
 * this query and another in a UnionSelect tagged with the current dbType. Each execution path
 * renders sql() and passes it, with isTransaction, conn and dbConnection, to query or queryCount.
 * The resulting row maps go through bind, which picks scalar, Pair, Triple or companion-mapped
 * entity conversion from the requested class.
 */
package query.select

import ast.statement.select.SqlUnionType
import database.DBConnection
import database.query
import database.queryCount
import dsl.QuerySub
import dsl.QueryTableColumn
import java.math.BigDecimal
import java.sql.Connection
import java.util.Date
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.jvm.javaField

abstract class SelectQueryImpl : SelectQuery {
    /**
     * The left operand is always this query, so a.union(b) builds UnionSelect(a, UNION, b).
     */
    override fun union(select: SelectQuery): UnionSelect {
        return UnionSelect(this, SqlUnionType.UNION, select, db = dbType)
    }

    override fun unionAll(select: SelectQuery): UnionSelect {
        return UnionSelect(this, SqlUnionType.UNION_ALL, select, db = dbType)
    }

    override fun except(select: SelectQuery): UnionSelect {
        return UnionSelect(this, SqlUnionType.EXCEPT, select, db = dbType)
    }

    override fun interSect(select: SelectQuery): UnionSelect {
        return UnionSelect(this, SqlUnionType.INTERSECT, select, db = dbType)
    }

    // 非事务查询：连接已关闭时从dbConnection取新连接，查询后关闭
    fun query(sql: String, isTransaction: Boolean, conn: Connection, dbConnection: DBConnection?): List<Map<String, Any>> {
        // Inside a transaction the caller's connection is used and left open, so later statements
        // in the same transaction can still use it.
        return if (isTransaction)
            conn.query(sql)
        else {
            val connection = if (conn.isClosed) dbConnection?.connection else conn
            // use closes whichever connection was chosen, including conn itself when it was still
            // open.
            connection!!.use { it.query(sql) }
        }
    }

    /**
     * Picks the connection the same way as query and converts the count result to Long.
     */
    fun queryCount(sql: String, isTransaction: Boolean, conn: Connection, dbConnection: DBConnection?): Long = (if (isTransaction)
        conn.queryCount(sql)
    else {
        val connection = if (conn.isClosed) dbConnection?.connection else conn
        connection!!.use { it.queryCount(sql) }
    }).toLong()

    // 实体类通过伴生对象中的QueryTableColumn属性映射列名到字段名
    fun <T> bind(clazz: Class<T>, result: List<Map<String, Any?>>): List<T> {

        // Scalar targets take the first column of each row in the record's key order, so keys
        // [cnt, name] yield the value under cnt.
        if (clazz == Int::class.java || clazz == Long::class.java || clazz == Float::class.java || clazz == Double::class.java
                || clazz == String::class.java || clazz == Date::class.java || clazz == BigDecimal::class.java) {
            return result.map { record ->
                val keys = record.keys.toList()
                record[keys[0]] as T
            }
        } else if (clazz == Pair::class.java) {
            return result.map { record ->
                val keys = record.keys.toList()
                Pair(record[keys[0]], record[keys[1]]) as T
            }
        } else if (clazz == Triple::class.java) {
            return result.map { record ->
                val keys = record.keys.toList()
                Triple(record[keys[0]], record[keys[1]], record[keys[2]]) as T
            }
        }
        val instance = (clazz as Class<*>).kotlin.companionObjectInstance
        if (instance == null) {
            throw Exception("实体类需要添加伴生对象")
        } else {
            // Each companion property is read through its getter, and only QueryTableColumn values
            // are kept, giving column name to property name; a property id whose column is user_id
            // gives user_id -> id, and duplicate columns keep the last entry.
            val columns = instance::class.declaredMemberProperties.map { Pair(it.getter.call(instance), it.name) }
                    .filter { it.first is QueryTableColumn }
                    .map { Pair((it.first as QueryTableColumn).column, it.second) }.toMap()
            return result.map { record ->
                clazz.newInstance().apply {
                    columns.forEach { column ->
                        val name = column.value
                        // The companion property's name must match a declared member of the
                        // entity; its backing field is written directly, so setters are skipped,
                        // and a column missing from the row stores null.
                        val field = ((clazz as Class<*>).kotlin.declaredMembers.firstOrNull { it.name == name } as KProperty<*>).javaField
                        field?.isAccessible = true
                        field?.set(this, record[column.key])
                    }
                }
            }
        }

    }

    /**
     * Reified counterpart of bind(Class, ...) with the same rules, comparing KClass values so that
     * the inline query<T>() can call it.
     */
    inline fun <reified T> bind(result: List<Map<String, Any?>>): List<T> {
        val kClass = T::class
        if (kClass == Int::class || kClass == Long::class || kClass == Float::class || kClass == Double::class
                || kClass == String::class || kClass == Date::class || kClass == BigDecimal::class) {
            return result.map { record ->
                val keys = record.keys.toList()
                record[keys[0]] as T
            }
        } else if (kClass == Pair::class) {
            return result.map { record ->
                val keys = record.keys.toList()
                Pair(record[keys[0]], record[keys[1]]) as T
            }
        } else if (kClass == Triple::class) {
            return result.map { record ->
                val keys = record.keys.toList()
                Triple(record[keys[0]], record[keys[1]], record[keys[2]]) as T
            }
        }
        val instance = T::class.companionObjectInstance
        if (instance == null) {
            throw Exception("实体类需要添加伴生对象")
        } else {
            val columns = instance::class.declaredMemberProperties.map { Pair(it.getter.call(instance), it.name) }
                    .filter { it.first is QueryTableColumn }
                    .map { Pair((it.first as QueryTableColumn).column, it.second) }.toMap()
            return result.map { record ->
                kClass.java.newInstance().apply {
                    columns.forEach { column ->
                        val name = column.value
                        val field = (kClass.declaredMembers.firstOrNull { it.name == name } as KProperty<*>).javaField
                        field?.isAccessible = true
                        field?.set(this, record[column.key])
                    }
                }
            }
        }
    }

    /**
     * Returns the raw rows without any binding.
     */
    fun queryMap(): List<Map<String, Any?>> = query(sql(), isTransaction, conn!!, dbConnection)

    fun <T> query(clazz: Class<T>): List<T> = bind(clazz, query(sql(), isTransaction, conn!!, dbConnection))

    inline fun <reified T> query(): List<T> = bind(query(sql(), isTransaction, conn!!, dbConnection))

    /**
     * exist depends on this count, so an override here also changes exist.
     */
    open fun fetchCount(): Long = queryCount(sql(), isTransaction, conn!!, dbConnection)

    open fun exist(): Boolean = fetchCount() > 0

    /**
     * Printing the query shows its SQL text without running it.
     */
    override fun toString() = sql()


    /**
     * Wraps this query so it can be used as a subquery expression in another query.
     */
    override fun toExpr(): QuerySub {
        return QuerySub(this)
    }

}
