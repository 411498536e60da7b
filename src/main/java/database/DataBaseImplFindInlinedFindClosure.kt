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
import query.select.SelectQueryImpl

class DataBaseImplFindInlinedFindClosure(private val select: Select, private val clazz: KClass<*>) : (List<Map<String, @kotlin.ParameterName(name = "rowData") Any?>>) -> List<Any?> {
    override fun invoke(it: List<Map<String, Any?>>): List<Any?> {
        val query = select as SelectQueryImpl
        return when (clazz) {
            Int::class, Long::class, Float::class, Double::class, String::class, Date::class, BigDecimal::class -> {
                it.map { map ->
                    val trol = map.keys.toList()
                    map[trol[0]]
                }
            }
            Pair::class -> {
                it.map { map ->
                    val trol = map.keys.toList()
                    Pair(map[trol[0]], map[trol[1]])
                }
            }
            Triple::class -> {
                it.map { map ->
                    val trol = map.keys.toList()
                    Triple(map[trol[0]], map[trol[1]], map[trol[2]])
                }
            }
            else -> {
                val companion = clazz.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
                val props = companion::class.declaredMemberProperties.map {
                    val value = it.getter.call(companion)
                    val name = it.name
                    Pair(value, name)
                }
                // column name -> property name, taken from the companion's QueryTableColumn properties
                val columns = props.filter {
                    it.first is QueryTableColumn
                }.map {
                    val temp = it.first as QueryTableColumn
                    Pair(temp.column, it.second)
                }.toMap()
                it.map {map->
                    val row = clazz.java.newInstance()
                    columns.forEach { entry->
                        val fieldName = entry.value
                        val prop = clazz.declaredMembers.find { f->
                            f.name == fieldName
                        } as KProperty<*>
                        val field = prop.javaField
                        field?.isAccessible = true
                        field?.set(row,map[entry.key])
                    }
                    row
                }
            }
        }
    }
}
