/*
 * Maps raw rows, each cast to a Map of column to value, to typed results selected by clazz. Scalar
 * targets keep each row's first value, and Pair and Triple are filled positionally from the first
 * two or three entries in key iteration order. For other classes, the companion object's
 * QueryTableColumn properties give a column-to-property map, which is built once per call and
 * reused for every row to set the matching fields on a newly constructed instance.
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

class DataBaseImplNextPageInlinedNextPageClosure(receiver: Select, private val clazz: KClass<*>) : (List<*>) -> List<Any?> {

    override fun invoke(rows: List<*>): List<Any?> {
        return if (clazz in listOf(
                Int::class,
                Long::class,
                Float::class,
                Double::class,
                String::class,
                Date::class,
                BigDecimal::class
            )
        ) {
            rows.map { r -> (r as Map<*, *>).let { it[it.keys.toList()[0]] } }
        } else if (clazz == Pair::class) {
            // Positional: a row with fewer than two keys throws IndexOutOfBoundsException, for
            // example a single-column row {id=1}.
            rows.map { r -> (r as Map<*, *>).let { it[it.keys.toList()[0]] to it[it.keys.toList()[1]] } }
        } else if (clazz == Triple::class) {
            rows.map { r ->
                (r as Map<*, *>).let {
                    Triple(
                        it[it.keys.toList()[0]],
                        it[it.keys.toList()[1]],
                        it[it.keys.toList()[2]]
                    )
                }
            }
        } else {
            // The companion object is required because it is the only source of the
            // column-to-property mapping used below.
            val companion = clazz.companionObjectInstance
                ?: throw Exception("实体类需要添加伴生对象")
            // column name -> property name, taken from the companion's QueryTableColumn properties
            val columns = companion.javaClass.kotlin.declaredMemberProperties
                .map { property -> property.getter.call(companion) to property.name }
                .filter { it.first is QueryTableColumn }
                .map { (it.first as QueryTableColumn).column to it.second }
                .toMap()
            rows.map { r ->
                (r as Map<*, *>).let { map ->
                    val instance = clazz.java.newInstance()
                    columns.forEach {
                        val fieldName = it.value
                        // Each property is looked up by name among clazz's declared members only,
                        // so members declared on a superclass are not found here.
                        val field = clazz.declaredMembers.firstOrNull { member -> member.name == fieldName }
                        val javaField = (field as KProperty<*>).javaField
                        javaField?.isAccessible = true
                        // The value is taken from the row by column name; if the row has no such
                        // key, null is stored in that field.
                        javaField?.set(instance, map[it.key])
                    }
                    instance
                }
            }
        }
    }
}
