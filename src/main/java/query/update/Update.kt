/*
 * UPDATE builder that fills a SqlUpdate. set appends assignments, where ANDs conditions through
 * addCondition, and update(entity) derives both from a TableSchema companion by reflection.
 * Conditions are converted by getQueryExpr using this builder's db.
 */
package query.update

import ast.expr.SqlIdentifierExpr
import ast.statement.update.SqlUpdate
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
import visitor.getExpr
import visitor.getQueryExpr

/**
 * UPDATE 构建器，SET 的列输出为不带表名的列名
 */
class Update(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlUpdate = SqlUpdate()

    fun update(table: String): Update {
        sqlUpdate.table = SqlIdentifierExpr(table)
        return this
    }

    fun update(table: TableSchema): Update = update(table.tableName)

    /** 按主键更新实体的非主键列 */
    fun update(entity: Any): Update {
        val companion = entity::class.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
        update(companion as TableSchema)
        val fields = entity::class.declaredMemberProperties.associate { it.name to it.getter.call(entity) }
        // Keeps the companion properties that hold a QueryTableColumn, keyed by their Kotlin
        // property names so they can be matched to the entity's values.
        val columns = companion::class.declaredMemberProperties
            .map { it.name to it.getter.call(companion) }
            .filter { it.second is QueryTableColumn }
            .map { it.first to it.second as QueryTableColumn }
        val primaryColumns = columns.filter { it.second.primaryKey }
        if (primaryColumns.isEmpty()) {
            throw SQLException("实体类的伴生对象中没有设置主键字段")
        }
        // Every non-key column is set, null values included, and getExpr turns a null into
        // SqlNullExpr. For an entity with key id = 5 and name = "b", this sets name to 'b', and
        // the loop below adds the condition id = 5.
        columns.filter { !it.second.primaryKey }.forEach { set(it.second, fields[it.first]) }
        primaryColumns.forEach {
            // A null key value throws instead of producing a condition. The condition uses a bare
            // Clause.column name, so WHERE, like SET, names the column without its table, and
            // several keys are ANDed together.
            val value = fields[it.first] ?: throw SQLException("主键为空")
            where(Clause.column(it.second.column) eq value)
        }
        return this
    }

    fun set(column: String, value: Any?): Update {
        // Assignments print in call order; setting the same column twice prints both assignments.
        sqlUpdate.setList.add(SqlIdentifierExpr(column) to getExpr(value))
        return this
    }

    fun set(column: QueryTableColumn, value: Any?): Update = set(column.column, value)

    fun where(condition: Query): Update {
        sqlUpdate.addCondition(getQueryExpr(condition, db).expr)
        return this
    }

    fun where(test: () -> Boolean, condition: Query): Update {
        // test runs once, at this call, not when the SQL is generated.
        if (test()) this.where(condition)
        return this
    }

    fun where(test: Boolean, condition: Query): Update {
        if (test) this.where(condition)
        return this
    }

    override fun sql(): String = sqlUpdate.toSqlString(db)
}
