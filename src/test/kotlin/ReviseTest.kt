/*
 * Tests for the write paths: insert, update, save, upsert, delete and truncate through table
 * names, schemas, entities and key lists. They run on each host and check both the returned row
 * counts and the rows left in emp. Text checks cover the upsert and truncate forms of each
 * dialect, and the error messages when an entity lacks a companion or key or gets the wrong key
 * values.
 */
import ast.expr.SqlIdentifierExpr
import ast.statement.upsert.SqlUpsert
import database.DB
import database.DBConnection
import java.io.File
import java.sql.Connection
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.sqlite.SQLiteDataSource
import query.insert.NativeInsert
import query.truncate.Truncate
import query.update.Update
import util.toSqlString
import visitor.getExpr

class ReviseTest {
    /**
     * Names are nullable, because one test inserts a row with a null name.
     */
    private fun names(conn: DBConnection) = conn.select(Emp.name).from(Emp).orderByAsc(Emp.id).query<String?>()

    @Test
    fun `insert by table, schema, entity and entity list`() = Hosts.each { conn ->
        conn.seed()
        // Each value call adds one row, so two rows are inserted, and id 7 is stored with a null
        // name.
        assertEquals(2, conn.insert("emp").value("id" to 6, "name" to "fay").value("id" to 7, "name" to null).exec())
        assertEquals(1, conn.insert(Emp).value(Emp.id to 8, Emp.name to "gus", Emp.salary to 800).exec())
        assertEquals(1, conn.insert(Emp(9, "hal", "d", 900)))
        // Columns left out of the insert (dept) read back as null.
        assertEquals(Emp(8, "gus", null, 800), conn.find<Emp>(8))
        assertEquals(listOf("ann", "bob", "cid", "dan", "eve", "fay", null, "gus", "hal"), names(conn))
        conn.seedItem()
        // The items carry no ids, so the database assigns 1 and 2.
        assertEquals(2, conn.insert(listOf(Item(title = "x"), Item(title = "y"))))
        assertEquals(listOf(Item(1, "x"), Item(2, "y")), conn.queryAll<Item>())
    }

    @Test
    fun `update by table, schema and entity`() = Hosts.each { conn ->
        conn.seed()
        assertEquals(2, conn.update("emp").set("salary", 0).where(Emp.dept eq "a").exec())
        // where with false or a lambda giving false is skipped, so only the id 3 condition applies
        // and just cid is renamed.
        assertEquals(1, conn.update(Emp).set(Emp.name, "cy").where(false, Emp.id eq 4).where({ true }, Emp.id eq 3).exec())
        // Updating from an entity writes every field, so dept becomes null.
        assertEquals(1, conn.update(Emp(5, "eva", null, 1)))
        assertEquals(
            listOf(Emp(1, "ann", "a", 0), Emp(2, "bob", "a", 0), Emp(3, "cy", "b", 300), Emp(4, "dan", "b", 400), Emp(5, "eva", null, 1)),
            conn.queryAll<Emp>().sortedBy { it.id }
        )
        // The WHERE column is qualified with the table name, while the SET column is not.
        assertEquals("UPDATE \"emp\" SET \"name\" = 'x' WHERE \"emp\".\"id\" = 1", Update(DB.PGSQL).update(Emp).set(Emp.name, "x").where(Emp.id eq 1).sql())
    }

    @Test
    fun `save inserts a new key and updates an existing one`() = Hosts.each { conn ->
        conn.seed()
        conn.save(Emp(6, "fay", "c", 600))
        conn.save(Emp(1, "amy", "z", 1))
        assertEquals(Emp(6, "fay", "c", 600), conn.find<Emp>(6))
        assertEquals(Emp(1, "amy", "z", 1), conn.find<Emp>(1))
        // The save of id 6 inserted one row and the save of id 1 updated an existing row, so the
        // count is 6.
        assertEquals(6L, conn.fetchCount<Emp>())
    }

    @Test
    fun `save closes the connection it takes`() {
        val opened = mutableListOf<Connection>()
        // The data source records every connection it hands out, so the test can check the last
        // one afterwards.
        val source = object : SQLiteDataSource() {
            override fun getConnection(): Connection = super.getConnection().also { opened.add(it) }
        }
        source.url = "jdbc:sqlite:${File.createTempFile("save", ".db").apply { deleteOnExit() }.path}"
        val conn = DBConnection(source, DB.SQLITE)
        conn.seed()
        conn.save(Emp(6, "fay"))
        assertTrue(opened.last().isClosed)
    }

    @Test
    fun `upsert text in each dialect`() {
        // %1 and %2 are the opening and closing quotes, %3 adds FROM DUAL for Oracle, and %4 puts
        // AS before the source alias for SQL Server. SQL Server also ends the statement with a
        // semicolon.
        val merge = "MERGE INTO %1\$st%2\$s USING (SELECT 1 AS %1\$sid%2\$s, 'a' AS %1\$sname%2\$s%3\$s) %4\$s%1\$st_source%2\$s " +
            "ON (%1\$st%2\$s.%1\$sid%2\$s = %1\$st_source%2\$s.%1\$sid%2\$s) WHEN MATCHED THEN UPDATE SET %1\$sname%2\$s = %1\$st_source%2\$s.%1\$sname%2\$s " +
            "WHEN NOT MATCHED THEN INSERT (%1\$sid%2\$s, %1\$sname%2\$s) VALUES (%1\$st_source%2\$s.%1\$sid%2\$s, %1\$st_source%2\$s.%1\$sname%2\$s)"
        val expected = mapOf(
            DB.MYSQL to "INSERT INTO `t` (`id`, `name`) VALUES (1, 'a') ON DUPLICATE KEY UPDATE `name` = VALUES(`name`)",
            DB.PGSQL to "INSERT INTO \"t\" (\"id\", \"name\") VALUES (1, 'a') ON CONFLICT (\"id\") DO UPDATE SET \"name\" = EXCLUDED.\"name\"",
            DB.SQLITE to "INSERT INTO \"t\" (\"id\", \"name\") VALUES (1, 'a') ON CONFLICT (\"id\") DO UPDATE SET \"name\" = EXCLUDED.\"name\"",
            DB.SQLSERVER to merge.format("[", "]", "", "AS ") + ";",
            DB.ORACLE to merge.format("\"", "\"", " FROM DUAL", "")
        )
        expected.forEach { (db, sql) ->
            val upsert = SqlUpsert(SqlIdentifierExpr("t")).apply {
                columns.addAll(listOf(SqlIdentifierExpr("id"), SqlIdentifierExpr("name")))
                value.addAll(listOf(getExpr(1), getExpr("a")))
                primaryColumns.add(SqlIdentifierExpr("id"))
                updateColumns.add(SqlIdentifierExpr("name"))
            }
            assertEquals(sql, upsert.toSqlString(db))
        }
    }

    @Test
    fun `delete by table, schema, entity, id, pairs and map`() = Hosts.each { conn ->
        conn.seed()
        // TwoKeys maps onto emp with both id and name as keys, so these add emp rows 6 and 7.
        conn.insert(TwoKeys(6, "fay"))
        conn.insert(TwoKeys(7, "gus"))
        assertEquals(1, conn.delete("emp").where(Emp.id eq 1).exec())
        assertEquals(1, conn.delete(Emp).where(true, Emp.name eq "bob").where({ false }, Emp.id eq 3).exec())
        assertEquals(1, conn.delete(Emp(3)))
        assertEquals(1, conn.deleteById<Emp>(4))
        assertEquals(1, conn.delete<TwoKeys>(listOf("id" to 6, "name" to "fay")))
        // The map lists name before id, and it still matches the composite key.
        assertEquals(1, conn.delete<TwoKeys>(mapOf("name" to "gus", "id" to 7)))
        // Rows 1 to 4, 6 and 7 have been deleted one by one, so only eve remains.
        assertEquals(listOf("eve"), names(conn))
        assertNull(conn.find<Emp>(3))
    }

    @Test
    fun `truncate by table and schema`() = Hosts.each { conn ->
        conn.seed()
        conn.truncate("emp").exec()
        assertEquals(0L, conn.fetchCount<Emp>())
        conn.seed()
        conn.truncate(Emp).exec()
        assertEquals(0L, conn.fetchCount<Emp>())
        // SQLite has no TRUNCATE, so it renders a DELETE FROM.
        val expected = if (conn.db == DB.SQLITE) "DELETE FROM \"emp\"" else "TRUNCATE TABLE \"emp\""
        assertEquals(expected, Truncate(conn.db).truncate(Emp).sql().replace("`", "\""))
    }

    @Test
    fun `writes refuse a class without companion or key, a null key and a wrong key count`() {
        val conn = Hosts.sqlite
        conn.seed()
        val noCompanion = listOf<() -> Any?>(
            { conn.insert(NoCompanion(1)) }, { conn.update(NoCompanion(1)) }, { conn.save(NoCompanion(1)) },
            { conn.delete(NoCompanion(1)) }, { conn.deleteById<NoCompanion>(1) }, { conn.delete<NoCompanion>(listOf("id" to 1)) }
        )
        noCompanion.forEach { assertEquals("实体类需要添加伴生对象", assertFailsWith<Exception> { it() }.message) }
        val noKey = listOf<() -> Any?>(
            { conn.update(NoKey(1)) }, { conn.save(NoKey(1)) }, { conn.delete(NoKey(1)) },
            { conn.deleteById<NoKey>(1) }, { conn.delete<NoKey>(listOf("id" to 1)) }
        )
        noKey.forEach { assertEquals("实体类的伴生对象中没有设置主键字段", assertFailsWith<Exception> { it() }.message) }
        // An entity whose key field is null is refused for delete and update.
        listOf({ conn.delete(Emp()) }, { conn.update(Emp(name = "x")) }).forEach {
            assertEquals("主键为空", assertFailsWith<Exception> { it() }.message)
        }
        // TwoKeys needs two key values, so a single value is refused.
        listOf({ conn.deleteById<TwoKeys>(1) }, { conn.delete<TwoKeys>(mapOf("id" to 1)) }).forEach {
            assertEquals("主键字段数量和传入的参数不匹配", assertFailsWith<Exception> { it() }.message)
        }
        // Key names are matched exactly: ID and nam do not match id and name.
        val wrongNames = assertFailsWith<SQLException> { conn.delete<TwoKeys>(listOf("ID" to 1, "nam" to "ann")) }
        assertEquals("主键字段名和传入的参数不匹配", wrongNames.message)
        // None of the refused calls removed a row.
        assertEquals(5L, conn.fetchCount<Emp>())
        // SQL Server renders true and false as 1 and 0.
        assertEquals("INSERT INTO [t] ([a]) VALUES (1), (0)", NativeInsert(DB.SQLSERVER).into("t").value("a" to true).value("a" to false).sql())
    }
}
