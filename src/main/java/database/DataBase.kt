/*
 * Declares what a query source exposes: its dialect, whether it runs in a transaction, a JDBC
 * connection, and builders for select, native SQL, WITH and VALUES queries.
 */
package database

import dsl.Query
import java.sql.Connection
import query.select.NativeSelect
import query.select.Select
import query.select.ValuesSelect
import query.select.WithSelect

interface DataBase {
    val db:DB
    val isTransaction: Boolean
    val connection: Connection
    fun select(vararg columns: String): Select
    fun select(query: Query): Select
    fun select(query: List<Query>): Select
    fun select(vararg query: Query): Select
    fun select(): Select
    fun nativeSelect(sql: String, vararg arg: Any?): NativeSelect
    fun with(): WithSelect
    fun values(vararg value: List<Any?>): ValuesSelect
}
