/*
 * Tests set queries, WITH, VALUES and native SQL: rendered text is checked in every dialect of DB,
 * and results are checked by running against each host from Hosts.each. The running tests call
 * seed first, so each starts from the same five emp rows, ids 1 to 5.
 */
import database.DB
import dsl.Clause
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import query.select.Select
import query.select.ValuesSelect

class CombineTest {
    @Test
    fun `union kinds render in every dialect`() {
        DB.values().forEach { db ->
            val t = Select(db).select("a").from("t")
            val u = Select(db).select("a").from("u")
            // MySQL, Hive and ClickHouse quote names with backticks, SQL Server with brackets, and
            // every other dialect with double quotes.
            val q = mapOf(DB.MYSQL to "`", DB.HIVE to "`", DB.CLICKHOUSE to "`", DB.SQLSERVER to "[")[db] ?: "\""
            // A bracket quote has a different closing character, so it cannot be repeated on both
            // sides like the other quote marks.
            val name = { n: String -> if (q == "[") "[$n]" else "$q$n$q" }
            val expected = { op: String -> "SELECT ${name("a")} FROM ${name("t")} $op SELECT ${name("a")} FROM ${name("u")}" }
            assertEquals(expected("UNION"), t.union(u).sql())
            assertEquals(expected("UNION ALL"), t.unionAll(u).sql())
            // Oracle is the one dialect whose difference operator renders as MINUS.
            assertEquals(expected(if (db == DB.ORACLE) "MINUS" else "EXCEPT"), t.except(u).sql())
            assertEquals(expected("INTERSECT"), t.interSect(u).sql())
        }
    }

    @Test
    fun `union, unionAll, except and interSect run and count`() = Hosts.each { conn ->
        conn.seed()
        // The left side is a function, so each assertion builds a new select and never reuses one
        // that is already combined. It covers ids 1 to 3; high covers ids 2 to 5.
        val low = { conn.select(Emp.id).from(Emp).where(Emp.id le 3) }
        val high = Select(conn.db).select(Emp.id).from(Emp).where(Emp.id ge 2)
        assertEquals(listOf(1, 2, 3, 4, 5), low().union(high).query<Int>().sorted())
        assertEquals(listOf(1, 2, 2, 3, 3, 4, 5), low().unionAll(high).query<Int>().sorted())
        assertEquals(listOf(1), low().except(high).query<Int>())
        assertEquals(listOf(2, 3), low().interSect(high).query<Int>().sorted())
        assertEquals(7L, low().unionAll(high).fetchCount())
    }

    @Test
    fun `a union inside a transaction keeps the transaction's connection open`() = Hosts.each { conn ->
        conn.seed()
        var ids = listOf<Int>()
        conn.transaction {
            // select, db and insert come from the transaction block's receiver. The right side is
            // built only from the dialect, and the union runs on the transaction's connection. The
            // insert after it shows that the connection is still open after the query.
            ids = select(Emp.id).from(Emp).where(Emp.id eq 1).union(Select(db).select(Emp.id).from(Emp).where(Emp.id eq 2)).query()
            insert(Emp(6, "fay", "c", 600))
        }
        assertEquals(listOf(1, 2), ids.sorted())
        // The row read back after the block ends shows that the insert was committed.
        assertEquals("fay", conn.find<Emp>(6)?.name)
    }

    @Test
    fun `with, recursive with and its select run`() = Hosts.each { conn ->
        conn.seed()
        val low = Select(conn.db).select(Emp.name).from(Emp).where(Emp.id le 2)
        // The CTE is named low and its single column is renamed n. The outer select reads it by
        // that name and sorts it, so the result is ann, bob.
        val with = conn.with().add("low", low, "n").select { select("n").from("low").orderByAsc("n") }
        assertEquals(listOf("ann", "bob"), with.query<String>())

        val start = Select(conn.db).select(Emp.id.alias("x")).from(Emp).where(Emp.id eq 1)
        val step = Select(conn.db).select(Emp.id).from(Emp).join("chain").on(Emp.id gt Clause.column("chain.x"))
        // The anchor selects id 1 as x. The recursive step joins emp to chain on id greater than
        // x, so it reaches every id up to 5, and UNION removes the repeats.
        val chain = conn.with().recursive().add("chain", listOf("x"), start.union(step)).select { select("x").from("chain") }
        assertEquals(listOf(1, 2, 3, 4, 5), chain.query<Int>().sorted())
        // Of the three hosts, only MySQL quotes with backticks.
        val q = if (conn.db == DB.MYSQL) "`" else "\""
        assertEquals(
            "WITH RECURSIVE ${q}chain${q}(${q}x${q}) AS (${start.sql()} UNION ${step.sql()}) SELECT ${q}x${q} FROM ${q}chain${q}",
            chain.sql()
        )
    }

    @Test
    fun `values render and run`() = Hosts.each { conn ->
        val values = conn.values(listOf(1, "a"), listOf(2, null)).addRow(listOf(3, Clause.column("c")))
        // Backticks are replaced so one expected string covers MySQL too. Null renders as NULL and
        // a column reference renders as a quoted identifier.
        assertEquals("VALUES (1, 'a'), (2, NULL), (3, \"c\")", values.sql().replace("`", "\""))
        val rows = conn.values(listOf(1, "a"), listOf(2, "b")).queryMap()
        // Values are compared as strings, so the check does not depend on the numeric type each
        // driver returns for the literal 1.
        assertEquals(listOf(listOf("1", "a"), listOf("2", "b")), rows.map { row -> row.values.map { it.toString() } })
        assertEquals("VALUES (TRUE)", ValuesSelect(DB.PGSQL).addRow(listOf(true)).sql())
    }

    @Test
    fun `native select fills each placeholder in order with a literal`() {
        val conn = Hosts.sqlite
        val date = Date(0)
        // The expected date text uses the same pattern and the JVM's default time zone as the
        // rendered literal.
        val text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
        // Each ? is filled in order. The ? inside the first argument is not filled again, the
        // apostrophe is doubled, and null becomes NULL.
        val sql = conn.nativeSelect("SELECT ?, ?, ?, ?, ?", "a?b", "it's", 2.5, date, null).sql()
        assertEquals("SELECT 'a?b', 'it''s', 2.5, '$text', NULL", sql)
        assertEquals("SELECT 1 ?", conn.nativeSelect("SELECT ? ?", 1).sql())
        assertEquals("SELECT ?", conn.nativeSelect("SELECT ?").sql())
    }

    @Test
    fun `native select runs`() = Hosts.each { conn ->
        conn.seed()
        // a?b matches no name, so only bob and id 3 (cid) come back, in id order.
        val rows = conn.nativeSelect("SELECT name FROM emp WHERE name = ? OR name = ? OR id = ? ORDER BY id", "a?b", "bob", 3)
        assertEquals(listOf("bob", "cid"), rows.query<String>())
    }
}
