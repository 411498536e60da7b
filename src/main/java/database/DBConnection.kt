package database

import dsl.Query
import java.sql.Connection
import javax.sql.DataSource
import query.select.NativeSelect
import query.select.Select
import query.select.ValuesSelect
import query.select.WithSelect
import visitor.checkOLAP
import visitor.getExpr

class DBConnection(source: DataSource, override val db: DB) : DataBaseImpl() {
    private var inTransaction = false
    private var dataSource: DataSource = source
    override fun isTransaction(): Boolean {
        return inTransaction
    }
    
    inline fun transaction(isolation: Int? = null, query: DBTransaction.() -> Unit) {
        checkOLAP(db)
        val conn = this.getConnection()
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
        } finally {
            conn.autoCommit = true
            conn.close()
        }
    }
    
    override fun getConnection(): Connection {
        return dataSource.getConnection()
    }

    override fun select(vararg columns: String): Select {
        val select = Select(db, getConnection(), this.isTransaction(), this)
        select.select(*columns)
        return select
    }

    override fun select(query: Query): Select {
        val select = Select(db, getConnection(), this.isTransaction(), this)
        select(query)
        return select
    }

    override fun select(query: List<Query>): Select {
        val select = Select(db, getConnection(), this.isTransaction(), this)
        select(query)
        return select
    }

    override fun select(vararg query: Query): Select {
        val select = Select(db, getConnection(), this.isTransaction(), this)
        select.select(*query)
        return select
    }

    override fun select(): Select {
        return Select(db, getConnection(), this.isTransaction(), this)
    }

    override fun nativeSelect(sql: String, vararg arg: Any): NativeSelect {
        // each "?" in the SQL is replaced in order by the rendered argument
        val argList = arg.map { getExpr(it).toString() }
        var nativeSql = sql
        if (sql.contains("?")) {
            argList.forEach {
                nativeSql = nativeSql.replaceFirst("?", it)
            }
        }
        return NativeSelect(db, nativeSql, getConnection(), this.isTransaction(), this)
    }

    override fun with(): WithSelect {
        return WithSelect(db, getConnection(), this.isTransaction(), this)
    }

    override fun values(vararg value: List<Any>): ValuesSelect {
        val values = ValuesSelect(db, getConnection(), this.isTransaction(), this)
        value.forEach { values.addRow(it) }
        return values
    }
}
