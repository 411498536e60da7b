/*
 * JDBC helpers that run raw SQL text on a connection. Each helper closes its statement and result
 * set through use, also when the call throws, and leaves the connection open.
 */
package database

import java.sql.Connection

/**
 * 执行查询，每行按列标签映射，保持列的顺序；空值以 null 保存
 */
fun Connection.query(sql: String): List<Map<String, Any>> {
    createStatement().use { statement ->
        statement.executeQuery(sql).use { rs ->
            val meta = rs.metaData
            val result = mutableListOf<Map<String, Any>>()
            while (rs.next()) {
                val row = LinkedHashMap<String, Any>()
                for (i in 1..meta.columnCount) {
                    // Column labels key the row, so when two columns share a label, the entry
                    // keeps the first column's position but holds the later column's value.
                    row[meta.getColumnLabel(i)] = rs.getObject(i)
                }
                result.add(row)
            }
            return result
        }
    }
}

/**
 * 执行查询，返回结果行数
 */
fun Connection.queryCount(sql: String): Int {
    createStatement().use { statement ->
        statement.executeQuery(sql).use { rs ->
            var count = 0
            while (rs.next()) count++
            return count
        }
    }
}

/**
 * 执行更新语句，返回影响行数
 */
fun Connection.exec(sql: String): Int {
    createStatement().use { return it.executeUpdate(sql) }
}
