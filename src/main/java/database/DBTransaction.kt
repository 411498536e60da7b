package database

import java.sql.Connection

class DBTransaction(override var db: DB, var conn: Connection? = null) : DataBaseImpl() {
    private val inTransaction: Boolean = true
    override fun isTransaction(): Boolean {
        return inTransaction
    }
    
    override fun getConnection(): Connection {
        return conn!!
    }
}
