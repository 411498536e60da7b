/*
 * Serves queries from one supplied connection and is always marked transactional. A null conn
 * fails when the connection is read.
 */
package database

import java.sql.Connection

class DBTransaction(override var db: DB, var conn: Connection? = null) : DataBaseImpl() {
    override val isTransaction: Boolean = true

    override val connection: Connection
        get() = conn!!
}
