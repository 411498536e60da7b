/*
 * Converts rows in the same way as DataBaseImplPageInlinedPageClosure, returning scalars, Pairs,
 * Triples or filled entity instances depending on rowClass. For entities, the column mapping is
 * read from the companion object once per call. It then builds one instance per row and writes
 * each mapped column straight into the matching backing field.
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

class DataBaseImplPreviousPageInlinedPreviousPageClosure(select: Select, private val rowClass: KClass<*>) : (List<Map<String, Any?>>) -> List<*> {

    override fun invoke(rows: List<Map<String, Any?>>): List<*> {
        return when (rowClass) {
            Int::class,
            Long::class,
            Float::class,
            Double::class,
            String::class,
            Date::class,
            BigDecimal::class -> {
                rows.map { row ->
                    row.keys.toList()[0].let { row[it] }
                }
            }
            Pair::class -> {
                rows.map { row ->
                    row.keys.toList().let { row[it[0]] to row[it[1]] }
                }
            }
            // Needs at least three keys per row. Values are taken in key order, not by column
            // name.
            Triple::class -> {
                rows.map { row ->
                    row.keys.toList().let { Triple(row[it[0]], row[it[1]], row[it[2]]) }
                }
            }
            else -> {
                // Fails at once when rowClass has no companion object, because the column mapping
                // is read from it.
                val companion = rowClass.companionObjectInstance ?: throw Exception("实体类需要添加伴生对象")
                val columns = companion::class.declaredMemberProperties
                    .map { it.getter.call(companion) to it.name }
                    .filter { it.first is QueryTableColumn }
                    .map { (it.first as QueryTableColumn).column to it.second }
                    .toMap()
                rowClass.let {
                    rows.map { row ->
                        val element = it.java.newInstance()
                        columns.forEach { (column, fieldName) ->
                            val property = it.declaredMembers.find { it.name == fieldName } as KProperty<*>
                            property.javaField?.let { field ->
                                field.isAccessible = true
                                field.set(element, row[column])
                            }
                        }
                        element
                    }
                }
            }
        }
    }
}
