/*
 * Builds a SQL DELETE statement fluently by filling one SqlDelete with a target table and
 * conditions, and sql() renders it for the configured db dialect. The entity-based methods read
 * the entity class's companion object, cast it to TableSchema for the table name, and pick its
 * QueryTableColumn properties flagged primaryKey. Each key becomes one eq condition added through
 * where. Conditions build up across calls, so reusing an instance keeps earlier where clauses.
 */
package query.delete

import ast.expr.SqlIdentifierExpr
import ast.statement.delete.SqlDelete
import database.DB
import dsl.Clause
import dsl.Query
import dsl.QueryTableColumn
import dsl.TableSchema
import java.sql.Connection
import java.sql.SQLException
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import query.ReviseQuery
import util.toSqlString
import visitor.getQueryExpr

class Delete(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false,
) : ReviseQuery() {
    /**
     * The single statement that every builder call changes in place.
     */
    private var sqlDelete: SqlDelete = SqlDelete()

    constructor(db: DB) : this(db, null, false)

    fun from(table: String): Delete {
        sqlDelete.table = SqlIdentifierExpr(table)
        return this
    }

    fun <T : TableSchema> from(table: T): Delete = this.from(table.tableName)

    fun delete(entity: Any): Delete {
        val clazz = entity::class
        // Maps each entity property name to its current value, read reflectively through the
        // getter.
        val fields = clazz.declaredMemberProperties.associate { it.name to it.getter.call(entity) }

        val companion =
            clazz.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
        // The companion must implement TableSchema, or this cast throws ClassCastException.
        val table = companion as TableSchema
        this.from(table.tableName)

        // primary key column name to the entity's value for that field
        companion::class.declaredMemberProperties
            .asSequence().map {
                it.name to it.getter.call(companion)
            }.filter {
                it.second is QueryTableColumn
            }.map {
                Pair(it.first, it.second as QueryTableColumn)
            }.filter { it.second.primaryKey }
            .map { Pair(it.second.column, fields[it.first]) }
            .toMap().also {
                if (it.isEmpty()) {
                    throw SQLException("实体类的伴生对象中没有设置主键字段")
                }

                // Adds one eq condition per key column, so a composite key (a, b) adds two
                // conditions.
                it.forEach { (key, value) ->
                    if (value == null) {
                        throw SQLException("主键为空")
                    } else {
                        where(Clause.column(key).eq(value))
                    }
                }
            }

        return this
    }

    /**
     * Accepts exactly one primary-key column, and more than one throws; composite keys go through
     * the list or map overloads.
     */
    inline fun <reified T> deleteById(primaryKey: Any): Delete {
        val companion =
            T::class.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
        val table = companion as TableSchema
        val tableName = table.tableName

        val pkCols = companion::class.declaredMemberProperties
            .map { it.getter.call(companion) }
            .filterIsInstance<QueryTableColumn>()
            .filter { it.primaryKey }

        if (pkCols.isEmpty()) {
            throw SQLException("实体类的伴生对象中没有设置主键字段")
        } else if (pkCols.size > 1) {
            throw SQLException("主键字段数量和传入的参数不匹配")
        }

        val pkCol = pkCols[0]
        return this.from(tableName).where(pkCol.eq(primaryKey))
    }

    inline fun <reified T> delete(primaryKeys: List<Pair<String, Any?>>): Delete {
        val companion =
            T::class.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
        val table = companion as TableSchema
        val tableName = table.tableName

        val pkCols = companion::class.declaredMemberProperties
            .map {
                it.name to it.getter.call(companion)
            }
            .filter {
                it.second is QueryTableColumn
            }
            .map {
                Pair(it.first, it.second as QueryTableColumn)
            }
            .filter { it.second.primaryKey }.toMap()

        if (pkCols.isEmpty()) {
            throw SQLException("实体类的伴生对象中没有设置主键字段")
        } else if (pkCols.size != primaryKeys.size) {
            throw SQLException("主键字段数量和传入的参数不匹配")
        }

        this.from(tableName)
        primaryKeys.forEach {
            // Pair names are matched against companion property names, not column names.
            if (pkCols.containsKey(it.first)) {
                where(pkCols[it.first]!!.eq(it.second))
            } else {
                throw SQLException("主键字段名和传入的参数不匹配")
            }
        }

        return this
    }

    inline fun <reified T> delete(primaryKeys: Map<String, Any?>): Delete {
        // Map keys are unique, so no name can appear twice in the list passed on.
        return delete<T>(primaryKeys.toList())
    }

    fun where(condition: Query): Delete {
        sqlDelete.addCondition(getQueryExpr(condition, db).expr)
        return this
    }

    fun where(test: () -> Boolean, condition: Query): Delete {
        // The test lambda runs once, right away, at build time.
        if (test()) this.where(condition)
        return this
    }

    fun where(
        test: Boolean,
        condition: Query
    ): Delete {
        if (test) this.where(condition)
        return this
    }

    override fun sql(): String = sqlDelete.toSqlString(db)
}
