package database

import java.sql.Connection

interface DataBase {
    val db:DB
    fun isTransaction(): Boolean
    fun getConnection(): Connection
}
