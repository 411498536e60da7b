/*
 * Turns a DataSource into query builders and transactions. Each builder is paired with this
 * object, its dialect, the isTransaction flag and a fresh connection. transaction() runs a block
 * on one connection with auto-commit off. It commits on success, rolls back and rethrows on any
 * Exception, and always restores auto-commit and closes the connection.
 */
package database

import dsl.Query
import java.sql.Connection
import javax.sql.DataSource
import query.select.NativeSelect
import query.select.Select
import query.select.ValuesSelect
import query.select.WithSelect
import visitor.checkOLAP

class DBConnection(source: DataSource, override val db: DB) : DataBaseImpl() {
    private var inTransaction = false
    private var dataSource: DataSource = source
    override val isTransaction: Boolean
        get() = inTransaction
    
    /**
     * isolation is a JDBC Connection.TRANSACTION_* level. Null leaves the driver's level
     * unchanged.
     */
    inline fun transaction(isolation: Int? = null, query: DBTransaction.() -> Unit) {
        // Runs before a connection is taken, so a failure here leaves nothing to close.
        db.checkOLAP()
        // Read once because the getter returns a new Connection on every access. Commit, rollback
        // and close must all hit this same reference.
        val conn = this.connection
        conn.autoCommit = false

        if (isolation != null) {
            conn.transactionIsolation = isolation
        }
        try {
            query(DBTransaction(db, conn))
            conn.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            conn.rollback()
            throw e
        } finally {
            // Reset before close, so the connection goes back to the source in auto-commit mode.
            conn.autoCommit = true
            conn.close()
        }
    }
    
    /**
     * Not cached: every read calls getConnection, so each builder below holds its own connection.
     */
    override val connection: Connection
        get() = dataSource.getConnection()

    override fun select(vararg columns: String): Select {
        val select = Select(db, connection, this.isTransaction, this)
        select.select(*columns)
        return select
    }

    override fun select(query: Query): Select {
        val select = Select(db, connection, this.isTransaction, this)
        select(query)
        return select
    }

    override fun select(query: List<Query>): Select {
        val select = Select(db, connection, this.isTransaction, this)
        select(query)
        return select
    }

    override fun select(vararg query: Query): Select {
        val select = Select(db, connection, this.isTransaction, this)
        select.select(*query)
        return select
    }

    override fun select(): Select {
        return Select(db, connection, this.isTransaction, this)
    }

    override fun nativeSelect(sql: String, vararg arg: Any?): NativeSelect {
        // Links the NativeSelect built by the parent back to this object, as the other builders
        // are linked through their constructor.
        return super.nativeSelect(sql, *arg).also { it.dbConnection = this }
    }

    override fun with(): WithSelect {
        return WithSelect(db, connection, this.isTransaction, this)
    }

    override fun values(vararg value: List<Any?>): ValuesSelect {
        val values = ValuesSelect(db, connection, this.isTransaction, this)
        // Each list becomes one row, in argument order. With no arguments the ValuesSelect has no
        // rows.
        value.forEach { values.addRow(it) }
        return values
    }
}
