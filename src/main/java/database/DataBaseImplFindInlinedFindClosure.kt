/*
 * Maps query rows, each a map from column name to value, into results of the requested class.
 * Scalar classes give one value per row, and Pair or Triple give the first two or three values.
 * Any other class is built by reflection, with fields named by its companion's QueryTableColumn
 * properties.
 */
package database

import dsl.QueryTableColumn
import java.math.BigDecimal
import java.util.Date
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.jvm.javaField
import query.select.Select

class DataBaseImplFindInlinedFindClosure(select: Select, private val clazz: KClass<*>) : (List<Map<String, Any?>>) -> List<Any?> {
    override fun invoke(rows: List<Map<String, Any?>>): List<Any?> {
        return when (clazz) {
            Int::class, Long::class, Float::class, Double::class, String::class, Date::class, BigDecimal::class -> {
                rows.map { map ->
                    val keys = map.keys.toList()
                    // Takes the first key in the map's iteration order, so a row {count=5}
                    // requested as Int yields 5; an empty row throws IndexOutOfBoundsException.
                    map[keys[0]]
                }
            }
            Pair::class -> {
                rows.map { map ->
                    val keys = map.keys.toList()
                    Pair(map[keys[0]], map[keys[1]])
                }
            }
            Triple::class -> {
                rows.map { map ->
                    val keys = map.keys.toList()
                    Triple(map[keys[0]], map[keys[1]], map[keys[2]])
                }
            }
            else -> {
                // Entity classes must declare a companion object; without one each call throws
                // before any row is mapped.
                val companion = clazz.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
                val props = companion::class.declaredMemberProperties.map { Pair(it.getter.call(companion), it.name) }
                // column name -> property name, taken from the companion's QueryTableColumn properties
                val columns = props.filter {
                    it.first is QueryTableColumn
                }.map {
                    // With toMap, if two companion properties name the same column, the later
                    // property wins.
                    Pair((it.first as QueryTableColumn).column, it.second)
                }.toMap()
                rows.map {map->
                    val row = clazz.java.newInstance()
                    columns.forEach { entry->
                        val fieldName = entry.value
                        // A property name with no matching declared member makes this cast throw.
                        val prop = clazz.declaredMembers.find { f->
                            f.name == fieldName
                        } as KProperty<*>
                        val field = prop.javaField
                        // Setting the Java field directly skips setters and also fills val
                        // properties; a column absent from the row writes null.
                        field?.isAccessible = true
                        field?.set(row,map[entry.key])
                    }
                    row
                }
            }
        }
    }
}
