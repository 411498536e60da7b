/*
 * Converts query result rows, each a map from column name to value, into a list whose element
 * shape depends on type. The shape is the first value for listed scalar types, a Pair or Triple of
 * the leading values, or otherwise an entity object. For an entity, fields are filled from the
 * columns declared on its companion object.
 */
package database

import dsl.QueryTableColumn
import query.select.Select
import java.math.BigDecimal
import java.util.Date
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.jvm.javaField

class DataBaseImplFindInlinedFindClosure3(select: Select, private val type: KClass<*>) : (List<Map<String, Any?>>) -> List<Any?> {
    override fun invoke(rows: List<Map<String, Any?>>): List<Any?> {
        // The match is on exact class equality, so any class not listed here goes to the entity
        // branch.
        return when (type) {
            Int::class, Long::class, Float::class, Double::class, String::class, Date::class, BigDecimal::class -> rows.map { map ->
                val keys = map.keys.toList()
                // Takes the first value in the map's key iteration order; an empty row map throws
                // IndexOutOfBoundsException.
                map[keys[0]]
            }
            Pair::class -> rows.map { map ->
                val keys = map.keys.toList()
                // For a row {id=1, name=a} this gives Pair(1, a); keys past the second are
                // ignored, and fewer than two throw.
                Pair(map[keys[0]], map[keys[1]])
            }
            Triple::class -> rows.map { map ->
                val keys = map.keys.toList()
                Triple(map[keys[0]], map[keys[1]], map[keys[2]])
            }
            else -> {
                // 实体类: 通过伴生对象中声明的列映射字段
                val companion = type.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
                // Builds a map from column name to property name: a companion property whose
                // QueryTableColumn has column "user_id" maps "user_id" to that property's name; if
                // two share a column, toMap keeps the last.
                val columns = companion::class.declaredMemberProperties
                    .map { Pair(it.getter.call(companion), it.name) }
                    .filter { it.first is QueryTableColumn }
                    .map { Pair((it.first as QueryTableColumn).column, it.second) }
                    .toMap()
                rows.map { map ->
                    val row = type.java.newInstance()
                    columns.forEach { column ->
                        val fieldName = column.value
                        val field = (type.declaredMembers.firstOrNull { it.name == fieldName } as KProperty<*>).javaField
                        field?.isAccessible = true
                        // A column missing from this row map sets the field to null.
                        field?.set(row, map[column.key])
                    }
                    row
                }
            }
        }
    }
}
