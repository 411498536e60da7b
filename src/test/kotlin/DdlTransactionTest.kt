/*
 * Checks DDL builders and transactions. Tables and indexes are created, used and dropped on each
 * live host, and the DDL text is compared across all dialects. Transaction tests check the
 * isolation level, that the connection is closed, commit on normal exit and rollback when an
 * exception is thrown. The OLAP dialects are checked to refuse every write, lock and transaction
 * while still rendering selects.
 */
import database.DB
import database.DBConnection
import java.sql.Connection
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.sqlite.SQLiteDataSource
import query.ddl.CreateIndex
import query.ddl.CreateTable
import query.ddl.DropIndex
import query.ddl.DropTable
import query.select.Select

class DdlTransactionTest {
    @Test
    fun `create table and indexes, drop them`() = Hosts.each { conn ->
        conn.dropIfExists("ddl_t")
        conn.createTable("ddl_t").column("id", "INTEGER", primary = true, notNull = true)
            .column("code", "VARCHAR(10)", notNull = true).column("note", "VARCHAR(10)", default = "none").exec()
        conn.insert("ddl_t").value("id" to 1, "code" to "a").exec()
        // The insert left note unset, so the column's default none is what comes back.
        assertEquals("none", conn.select("note").from("ddl_t").query<String>()[0])
        // code is NOT NULL, so inserting null must fail in the driver.
        assertFailsWith<SQLException> { conn.insert("ddl_t").value("id" to 2, "code" to null).exec() }

        conn.createUniqueIndex("ddl_u").on("ddl_t", "code").exec()
        conn.createIndex("ddl_i").on("ddl_t", "code", "note").exec()
        assertFailsWith<SQLException> { conn.insert("ddl_t").value("id" to 3, "code" to "a").exec() }
        conn.dropIndex("ddl_u").on("ddl_t").exec()
        conn.dropIndex("ddl_i").on("ddl_t").exec()
        conn.insert("ddl_t").value("id" to 3, "code" to "a").exec()
        assertEquals(2L, conn.select().from("ddl_t").fetchCount())

        conn.dropTable("ddl_t").exec()
        // The dropped table no longer exists, so reading it throws.
        assertFailsWith<SQLException> { conn.select().from("ddl_t").queryMap() }
    }

    @Test
    fun `ddl text in each dialect`() {
        DB.values().forEach { db ->
            val text = { sql: String -> sql.replace(Regex("[`\\[\\]]"), "\"") }
            assertEquals(
                "CREATE TABLE \"t\" (\"id\" INT NOT NULL PRIMARY KEY, \"n\" VARCHAR(5) DEFAULT 'x')",
                text(CreateTable(db).create("t").column("id", "INT", true, true).column("n", "VARCHAR(5)", default = "x").sql())
            )
            assertEquals("CREATE UNIQUE INDEX \"i\" ON \"t\" (\"a\", \"b\")", text(CreateIndex(db).createUnique("i").on("t", "a", "b").sql()))
            assertEquals("CREATE INDEX \"i\" ON \"t\" (\"a\")", text(CreateIndex(db).create("i").on("t", "a").sql()))
            // Only MySQL and SQL Server name the table in DROP INDEX.
            val dropIndex = if (db == DB.MYSQL || db == DB.SQLSERVER) "DROP INDEX \"i\" ON \"t\"" else "DROP INDEX \"i\""
            assertEquals(dropIndex, text(DropIndex(db).drop("i").on("t").sql()))
            assertEquals("DROP TABLE \"t\"", text(DropTable(db).drop("t").sql()))
        }
    }

    @Test
    fun `a transaction commits together, sets isolation and closes its connection`() = Hosts.each { conn ->
        conn.seed()
        var level = 0
        lateinit var used: Connection
        conn.transaction(Connection.TRANSACTION_SERIALIZABLE) {
            // connection is the transaction's own JDBC connection, captured so it can be checked
            // after the block.
            used = connection
            level = connection.transactionIsolation
            insert(Emp(6, "fay"))
            update(Emp).set(Emp.salary, 1).where(Emp.id eq 6).exec()
            // The update is visible to a read in the same transaction before commit.
            assertEquals(1, select(Emp.salary).from(Emp).where(Emp.id eq 6).query<Int>()[0])
        }
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, level)
        // The transaction closes the connection it took once the block returns.
        assertTrue(used.isClosed)
        // dept was never set, so it stays null, and salary holds the updated 1.
        assertEquals(Emp(6, "fay", null, 1), conn.find<Emp>(6))
    }

    @Test
    fun `an exception in a transaction rolls back all of it and reaches the caller`() = Hosts.each { conn ->
        conn.seed()
        // The block's exception reaches the caller with its own type and message, and is not
        // wrapped.
        val e = assertFailsWith<IllegalStateException> {
            conn.transaction {
                insert(Emp(6, "fay"))
                delete(Emp).where(Emp.id eq 1).exec()
                throw IllegalStateException("回滚")
            }
        }
        assertEquals("回滚", e.message)
        // Both the insert of id 6 and the delete of id 1 were rolled back, so ids 1 to 5 remain.
        assertEquals(listOf(1, 2, 3, 4, 5), conn.queryAll<Emp>().map { it.id!! }.sorted())
    }

    @Test
    fun `olap dialects refuse transactions, locks and writes but render selects`() {
        listOf(DB.HIVE, DB.CLICKHOUSE).forEach { db ->
            val conn = DBConnection(SQLiteDataSource(), db)
            val refused = listOf<() -> Any?>(
                { conn.transaction { } }, { Select(db).forUpdate() }, { conn.update("t") }, { conn.update(Emp) },
                { conn.update(Emp(1)) }, { conn.insert("t") }, { conn.insert(Emp) }, { conn.insert(Emp(1)) },
                { conn.insert(listOf(Emp(1))) }, { conn.save(Emp(1)) }, { conn.delete("t") }, { conn.delete(Emp) },
                { conn.delete(Emp(1)) }, { conn.deleteById<Emp>(1) }, { conn.delete<Emp>(listOf("id" to 1)) },
                { conn.delete<Emp>(mapOf("id" to 1)) }, { conn.truncate("t") }, { conn.truncate(Emp) }
            )
            // Every refused call throws SQLException with the same message.
            refused.forEach { assertEquals("OLAP数据库不支持此操作", assertFailsWith<SQLException> { it() }.message) }
            // Both OLAP dialects quote names with backticks.
            assertEquals("SELECT `a` FROM `t` WHERE `b` = 1", Select(db).select("a").from("t").where(dsl.Clause.column("b") eq 1).sql())
        }
    }
}
