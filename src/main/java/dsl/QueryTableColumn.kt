/*
 * Column bound to its table. primaryKey() and incr() set their flags in place and return the same
 * instance; Update reads the primary key flag and Insert reads the auto-increment flag.
 */
package dsl

/**
 * 表的列，由 TableSchema.column 创建
 */
class QueryTableColumn(
    val table: String,
    val column: String,
    var primaryKey: Boolean = false,
    var incr: Boolean = false
) : Query() {
    /** 标记为主键 */
    fun primaryKey(): QueryTableColumn {
        primaryKey = true
        return this
    }

    /** 标记为自增列 */
    fun incr(): QueryTableColumn {
        incr = true
        return this
    }
}
