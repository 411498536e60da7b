/*
 * Companion base class that holds the table name; every column it creates is bound to that name.
 */
package dsl

/**
 * 表结构，实体类的伴生对象继承此类并声明列
 */
open class TableSchema(val tableName: String) {
    fun column(name: String): QueryTableColumn = QueryTableColumn(tableName, name)
}
