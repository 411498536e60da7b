/*
 * Converts result rows, each a column-to-value map, into values of rowClass. Scalar classes take
 * one column, and Pair and Triple take the first two or three. Any other class is filled by
 * reflection: each field named by a QueryTableColumn property of its companion object is set from
 * the column that property holds.
 */
package query.select

import dsl.QueryTableColumn
import java.math.BigDecimal
import java.util.Date
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.jvm.javaField

class SelectPageClosure2(select: Select, private val rowClass: KClass<*>) : (List<*>) -> List<*> {

    override fun invoke(rows: List<*>): List<*> {
        return when (rowClass) {
            Int::class, Long::class, Float::class, Double::class, String::class, Date::class, BigDecimal::class -> { // 基本类型
                rows.map {
                    // Reads the value under the first key in the map's iteration order, so the row
                    // map must keep the select's column order.
                    val map = it as Map<*, *>
                    val key = map.keys.toList()
                    map[key[0]]
                }
            }
            Pair::class -> { // Pair 类型
                rows.map {
                    val map = it as Map<*, *>
                    val key = map.keys.toList()
                    Pair(map[key[0]], map[key[1]])
                }
            }
            Triple::class -> { // Triple 类型
                rows.map {
                    val map = it as Map<*, *>
                    val key = map.keys.toList()
                    Triple(map[key[0]], map[key[1]], map[key[2]])
                }
            }
            else -> {
                // Any other class needs a companion object, or an Exception is thrown before any
                // row is mapped.
                val companion = rowClass.companionObjectInstance
                    ?: throw Exception("实体类需要添加伴生对象")

                // 列名 -> 字段名，取自伴生对象中的 QueryTableColumn 属性
                val columns = companion::class.declaredMemberProperties
                    .map { Pair(it.getter.call(companion), it.name) }
                    .filter { it.first is QueryTableColumn }
                    .map { Pair((it.first as QueryTableColumn).column, it.second) }
                    .toMap()

                rows.map {
                    val map = it as Map<*, *>
                    // Each row gets a fresh instance from the no-argument constructor, and a
                    // column absent from the row sets its field to null.
                    val entity: Any = rowClass.java.newInstance()

                    columns.forEach { (column, fieldName) ->
                        val field = (rowClass.declaredMembers.firstOrNull { it.name == fieldName } as KProperty<*>).javaField
                        field?.isAccessible = true
                        field?.set(entity, map[column])
                    }

                    entity
                }
            }
        }
    }

}
