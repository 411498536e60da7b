/*
 * Tests for reads: select results mapped to maps, entities, scalars and triples; single-row finds;
 * count and existence; offset paging and cursor paging. Most tests seed emp first, so results can
 * be checked against the known rows. NoCompanion, NoKey and TwoKeys cover the invalid entity cases
 * shared with ReviseTest. Text checks show that count and page SQL leave the original select
 * unchanged.
 */
import ast.order.SqlOrderByOption
import database.DB
import database.DataBaseImplFindInlinedFindClosure
import database.DataBaseImplFindInlinedFindClosure2
import database.DataBaseImplFindInlinedFindClosure3
import database.DataBaseImplFirstPageInlinedFirstPageClosure
import database.DataBaseImplLastPageInlinedLastPageClosure
import database.DataBaseImplNextPageInlinedNextPageClosure
import database.DataBaseImplPageInlinedPageClosure
import database.DataBaseImplPreviousPageInlinedPreviousPageClosure
import dsl.OrderBy
import dsl.TableSchema
import java.sql.SQLException
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import query.Page
import query.select.Select
import query.select.SelectPageClosure2

class NoCompanion(var id: Int? = null)

/**
 * Has a companion on emp, but no column is marked as a primary key.
 */
class NoKey(var id: Int? = null) {
    companion object : TableSchema("emp") {
        val id = column("id")
    }
}

/**
 * A plain class with a composite key of id and name over the emp table.
 */
class TwoKeys(var id: Int? = null, var name: String? = null) {
    companion object : TableSchema("emp") {
        val id = column("id").primaryKey()
        val name = column("name").primaryKey()
    }
}

class RunTest {
    private val asc = OrderBy(Emp.id, SqlOrderByOption.ASC)
    private val desc = OrderBy(Emp.id, SqlOrderByOption.DESC)
    private fun ids(list: List<Emp>) = list.map { it.id }
    /**
     * Builds the seeded row for an id, for example emp(3) is Emp(3, cid, b, 300).
     */
    private fun emp(id: Int) = Emp(id, listOf("ann", "bob", "cid", "dan", "eve")[id - 1], "aabbc"[id - 1].toString(), id * 100)

    @Test
    fun `run a select`() = Hosts.each { conn ->
        conn.seed()
        val all = { conn.select().from(Emp).orderByAsc(Emp.id) }
        assertEquals(5, all().queryMap().size)
        assertEquals((1..5).map { emp(it) }, all().query<Emp>())
        assertEquals(emp(1), all().query(Emp::class.java)[0])
        assertEquals(listOf("ann", "bob"), conn.select(Emp.name).from(Emp).orderByAsc(Emp.id).limit(2).query<String>())
        // The three selected columns fill the triple in select order.
        val triple = conn.select(Emp.id, Emp.name, Emp.dept).from(Emp).where(Emp.id eq 3).query<Triple<Int, String, String>>()
        assertEquals(Triple(3, "cid", "b"), triple[0])
        assertEquals(emp(3), conn.select().from(Emp).where(Emp.id eq 3).find<Emp>())
        assertEquals(emp(3), conn.select().from(Emp).where(Emp.id eq 3).find(Emp::class.java))
        assertNull(conn.select().from(Emp).where(Emp.id eq 9).find<Emp>())
        assertEquals("dan", conn.select().from(Emp).where(Emp.id eq 4).findMap()!!["name"])
        assertNull(conn.select().from(Emp).where(Emp.id eq 9).findMap())
        assertEquals(2L, conn.select().from(Emp).where(Emp.dept eq "a").fetchCount())
        assertTrue(conn.select().from(Emp).where(Emp.dept eq "c").exist())
        assertFalse(conn.select().from(Emp).where(Emp.dept eq "z").exist())
        // The page size is 2 and the page number is 2. Five rows make 3 pages, and page 2 holds
        // ids 3 and 4.
        assertEquals(Page(3L, 5L, listOf(emp(3), emp(4))), all().page<Emp>(2, 2))
        // Page 9 is beyond the data, so the list is empty while the totals are still filled.
        assertEquals(Page(3L, 5L, listOf()), all().page<Emp>(2, 9))
        // A page size of 0 gives 0 total pages and no data.
        assertEquals(Page(0L, 5L, listOf()), all().page<Emp>(0, 1))
        // With false the count is skipped, so both totals are 0.
        assertEquals(Page(0L, 0L, listOf(emp(1))), all().page(Emp::class.java, 1, 1, false))
        // Size 2, page 3 starts at offset 4, which is only eve.
        assertEquals(listOf("eve"), all().pageMap(2, 3).data.map { it["name"] })
    }

    @Test
    fun `count and page sql`() {
        val select = Select(DB.PGSQL).select("name").from("emp").orderByAsc("name").limit(3)
        // The count SQL drops the column list, the order and the limit.
        assertEquals("SELECT COUNT(*) AS \"count\" FROM \"emp\"", select.fetchCountSql())
        // The page SQL uses size 10 and page 3, so the offset is (3 - 1) * 10 = 20. sql() below
        // still shows the select's own LIMIT 3.
        assertEquals("SELECT \"name\" FROM \"emp\" ORDER BY \"name\" ASC LIMIT 10 OFFSET 20", select.pageSql(10, 3))
        assertEquals("SELECT \"name\" FROM \"emp\" ORDER BY \"name\" ASC LIMIT 3 OFFSET 0", select.sql())
    }

    @Test
    fun `a select keeps its own list and order after counting and paging`() {
        val conn = Hosts.sqlite
        conn.seed()
        val select = conn.select(Emp.name).from(Emp).orderByDesc(Emp.name)
        val before = select.sql()
        select.fetchCount()
        select.page<String>(2, 1)
        val byName = OrderBy(Emp.name, SqlOrderByOption.ASC)
        select.firstPageMap(byName, 2)
        select.lastPageMap(byName, 2)
        select.nextPageMap(byName, "bob", 2)
        select.previousPageMap(byName, "eve", 2)
        assertEquals(before, select.sql())
        // After counting and paging, the select still orders by name descending, so the limit of 2
        // gives eve, dan.
        assertEquals(listOf("eve", "dan"), select.limit(2).query<String>())
    }

    @Test
    fun `cursor paging both ways`() = Hosts.each { conn ->
        conn.seed()
        val from = { conn.select().from(Emp) }
        assertEquals(listOf(1, 2), ids(from().firstPage<Emp>(asc, 2)))
        assertEquals(listOf(4, 5), ids(from().lastPage<Emp>(asc, 2)))
        // Rows before a cursor come back in the order's direction. The two ids before 4 ascending
        // are 2 and 3.
        assertEquals(listOf(2, 3), ids(from().previousPage<Emp>(asc, 4, 2)))
        assertEquals(listOf(4, 5), ids(from().nextPage<Emp>(asc, 3, 2)))
        assertEquals(listOf(5, 4), ids(from().firstPage(Emp::class.java, desc, 2)))
        assertEquals(listOf(2, 1), ids(from().lastPage(Emp::class.java, desc, 2)))
        // Under a descending order, the rows before id 2 are 4 and 3.
        assertEquals(listOf(4, 3), ids(from().previousPage(Emp::class.java, desc, 2, 2)))
        assertEquals(listOf(2, 1), ids(from().nextPage(Emp::class.java, desc, 3, 2)))
        assertEquals(listOf("ann"), from().firstPageMap(asc, 1).map { it["name"] })
        assertEquals(listOf("bob", "ann"), from().lastPageMap(desc, 2).map { it["name"] })
        assertEquals(listOf("cid", "dan"), from().previousPageMap(asc, 5, 2).map { it["name"] })
        // Only two rows follow id 3 descending, so a size of 5 returns two.
        assertEquals(listOf("bob", "ann"), from().nextPageMap(desc, 3, 5).map { it["name"] })
        assertEquals(listOf(), from().previousPageMap(asc, 1, 2))
        // 排序值相同的行各取一次
        assertEquals(listOf(3, 4, 5), from().lastPage<Emp>(OrderBy(Emp.dept, SqlOrderByOption.ASC), 3).map { it.id!! }.sorted())
    }

    @Test
    fun `a failed query closes its connection`() {
        val used = Hosts.sqlite.connection
        // The select is given a connection directly. The failed query must still close it.
        assertFailsWith<SQLException> { Select(DB.SQLITE, used, false).from("no_table").queryMap() }
        assertTrue(used.isClosed)
    }

    @Test
    fun `row closures map rows to the class they are given`() {
        val s = Select(DB.SQLITE)
        val closures = listOf<(KClass<*>) -> (List<Map<String, Any?>>) -> List<*>>(
            { DataBaseImplFindInlinedFindClosure(s, it) }, { DataBaseImplFindInlinedFindClosure2(s, it) },
            { DataBaseImplFindInlinedFindClosure3(s, it) }, { DataBaseImplFirstPageInlinedFirstPageClosure(s, it) },
            { DataBaseImplLastPageInlinedLastPageClosure(s, it) }, { DataBaseImplNextPageInlinedNextPageClosure(s, it) },
            { DataBaseImplPageInlinedPageClosure(s, it) }, { DataBaseImplPreviousPageInlinedPreviousPageClosure(s, it) },
            { SelectPageClosure2(s, it) }
        )
        val rows = listOf(mapOf<String, Any?>("id" to 2, "name" to "bob", "dept" to "a", "salary" to 200))
        closures.forEach {
            // An entity class gets every column of the row. Int gets the value 2, the row's first
            // entry.
            assertEquals(listOf(emp(2)), it(Emp::class)(rows))
            assertEquals(listOf(2), it(Int::class)(rows))
        }
    }

    @Test
    fun `entity reads on the connection`() = Hosts.each { conn ->
        conn.seed()
        assertEquals(emp(2), conn.find<Emp>(2))
        assertNull(conn.find<Emp>(9))
        assertEquals(emp(3), conn.find<Emp>(listOf("id" to 3)))
        assertEquals(emp(4), conn.find<Emp>(mapOf("id" to 4)))
        assertEquals(5, conn.queryAll<Emp>().size)
        // Size 2, page 3 is only emp 5.
        assertEquals(Page(3L, 5L, listOf(emp(5))), conn.page<Emp>(2, 3))
        assertEquals(5L, conn.fetchCount<Emp>())
        assertEquals(listOf(1, 2), ids(conn.firstPage<Emp>(asc, 2)))
        assertEquals(listOf(4, 5), ids(conn.lastPage<Emp>(asc, 2)))
        // The two ids before 3 ascending are 1 and 2.
        assertEquals(listOf(1, 2), ids(conn.previousPage<Emp>(asc, 3, 2)))
        assertEquals(listOf(4, 5), ids(conn.nextPage<Emp>(asc, 3, 2)))
    }

    @Test
    fun `entity reads refuse a class without companion, key or matching key count`() {
        val conn = Hosts.sqlite
        conn.seed()
        val noCompanion = listOf<() -> Any?>(
            { conn.find<NoCompanion>(1) }, { conn.find<NoCompanion>(listOf("id" to 1)) },
            { conn.queryAll<NoCompanion>() }, { conn.page<NoCompanion>(1, 1) }, { conn.fetchCount<NoCompanion>() },
            { conn.firstPage<NoCompanion>(asc, 1) }, { conn.lastPage<NoCompanion>(asc, 1) },
            { conn.previousPage<NoCompanion>(asc, 1, 1) }, { conn.nextPage<NoCompanion>(asc, 1, 1) },
            { conn.select().from(Emp).query<NoCompanion>() }
        )
        noCompanion.forEach { assertEquals("实体类需要添加伴生对象", assertFailsWith<Exception> { it() }.message) }
        listOf({ conn.find<NoKey>(1) }, { conn.find<NoKey>(listOf("id" to 1)) }).forEach {
            assertEquals("实体类的伴生对象中没有设置主键字段", assertFailsWith<Exception> { it() }.message)
        }
        listOf({ conn.find<TwoKeys>(1) }, { conn.find<TwoKeys>(listOf("id" to 1)) }).forEach {
            assertEquals("主键字段数量和传入的参数不匹配", assertFailsWith<Exception> { it() }.message)
        }
        // TwoKeys is not a data class, so the found row is compared as an Emp rebuilt from its id.
        assertEquals(emp(1), conn.find<TwoKeys>(listOf("id" to 1, "name" to "ann"))?.let { emp(it.id!!) })
    }
}
