/*
 * INSERT builder fed either by explicit column/value pairs or by entities read through reflection.
 * An entity's companion must be a TableSchema whose QueryTableColumn properties name the columns,
 * and the entity properties with the same Kotlin names supply the values.
 */
package query.insert

import ast.expr.SqlIdentifierExpr
import ast.statement.insert.SqlInsert
import database.DB
import dsl.QueryTableColumn
import dsl.TableSchema
import java.sql.Connection
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import query.ReviseQuery
import util.toSqlString
import visitor.getExpr

/**
 * 按表结构或实体插入
 */
class Insert(
    var db: DB = DB.MYSQL,
    override var conn: Connection? = null,
    override var isTransaction: Boolean = false
) : ReviseQuery() {
    private var sqlInsert = SqlInsert()

    fun into(table: TableSchema): Insert {
        sqlInsert.table = SqlIdentifierExpr(table.tableName)
        return this
    }

    /** 插入一行，列取自第一行 */
    fun value(vararg row: Pair<QueryTableColumn, Any?>): Insert {
        // Column names come only from the first row; later rows add their values by position,
        // whatever columns those values are paired with.
        if (sqlInsert.columns.isEmpty()) sqlInsert.columns.addAll(row.map { SqlIdentifierExpr(it.first.column) })
        sqlInsert.values.add(row.map { getExpr(it.second) }.toMutableList())
        return this
    }

    /** 插入实体，列取自伴生对象，自增列不插入 */
    fun insert(entity: Any): Insert = insert(listOf(entity))

    /** 插入多个实体 */
    fun insert(entities: List<Any?>): Insert {
        entities.filterNotNull().forEach { entity ->
            val companion = entity::class.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
            // A companion of another type fails this cast. into runs once per entity, so the table
            // name is the last entity's.
            into(companion as TableSchema)
            val fields = entity::class.declaredMemberProperties.associate { it.name to it.getter.call(entity) }
            // Keeps only the companion properties holding a QueryTableColumn that is not marked
            // incr, and pairs each one with the entity property of the same name. Only properties
            // declared directly on the entity class are read, and a missing property gives null,
            // which getExpr turns into SqlNullExpr.
            val row = companion::class.declaredMemberProperties
                .map { it.name to it.getter.call(companion) }
                .filter { it.second is QueryTableColumn && !(it.second as QueryTableColumn).incr }
                .map { it.second as QueryTableColumn to fields[it.first] }
            value(*row.toTypedArray())
        }
        return this
    }

    override fun sql(): String = sqlInsert.toSqlString(db)
}
