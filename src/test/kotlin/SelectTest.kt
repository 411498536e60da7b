/*
 * Each test builds SQL with the Select builder for a DB dialect and compares the rendered text
 * with a full expected string. The tests cover clauses, joins, subqueries, expressions, aliasing
 * and per-dialect quoting, paging and locking. The last test runs queries on every connection that
 * Hosts.each supplies and checks the returned rows. Emp is used throughout as a table schema that
 * renders as "emp".
 */
import ast.order.SqlOrderByOption
import database.DB
import dsl.Clause
import dsl.OrderBy
import dsl.QueryExprFunction
import dsl.StandardFunction.count
import dsl.StandardFunction.max
import dsl.StandardFunction.sum
import kotlin.test.Test
import kotlin.test.assertEquals
import query.select.Select

class SelectTest {
    @Test
    fun `select builder renders every clause`() {
        // The expected text shows that where(false, ...) drops its condition while where({ true },
        // ...) keeps it. It also shows that limit(10, 20) means 10 rows at offset 20.
        val sql = Select(DB.PGSQL).distinct().select("e.name n", "d.*").select(Emp.id.alias("i"))
            .from(Emp, "e").leftJoin("dept").alias("d").on(Clause.column("d.code") eq Clause.column("e.dept"))
            .where(Emp.salary gt 1).where(false, Emp.id eq 2).where({ true }, Emp.name like "a%")
            .groupBy("e.name").having(count() gt 0).orderByAsc("e.name").orderByDesc(Emp.id)
            .limit(10, 20).forUpdate().sql()
        assertEquals(
            "SELECT DISTINCT \"e\".\"name\" AS \"n\", \"d\".*, \"emp\".\"id\" AS \"i\" FROM \"emp\" AS \"e\" " +
                "LEFT JOIN \"dept\" AS \"d\" ON \"d\".\"code\" = \"e\".\"dept\" " +
                "WHERE \"emp\".\"salary\" > 1 AND \"emp\".\"name\" LIKE 'a%' GROUP BY \"e\".\"name\" " +
                "HAVING COUNT(*) > 0 ORDER BY \"e\".\"name\" ASC, \"emp\".\"id\" DESC LIMIT 10 OFFSET 20 FOR UPDATE",
            sql
        )
    }

    @Test
    fun `joins, subqueries and lateral forms render`() {
        val sub = Select(DB.PGSQL).select("id").from("b")
        // Joins with no on() render no ON clause, and a joined subquery with no alias gets no AS.
        // alias("l", "x", "y") renders the alias with a column list.
        val joins = Select(DB.PGSQL).from(sub, "s").join(Emp).innerJoin("c").rightJoin(sub).crossJoin("d")
            .fullJoin(Emp).leftJoinLateral(sub).alias("l", "x", "y").on(Clause.column("l.x") eq 1)
        assertEquals(
            "SELECT * FROM (SELECT \"id\" FROM \"b\") AS \"s\" JOIN \"emp\" INNER JOIN \"c\" " +
                "RIGHT JOIN (SELECT \"id\" FROM \"b\") CROSS JOIN \"d\" FULL JOIN \"emp\" " +
                "LEFT JOIN LATERAL (SELECT \"id\" FROM \"b\") AS \"l\"(\"x\", \"y\") ON \"l\".\"x\" = 1",
            joins.sql()
        )
        assertEquals("SELECT * FROM LATERAL (SELECT \"id\" FROM \"b\")", Select(DB.PGSQL).fromLateral(sub).sql())
    }

    @Test
    fun `dsl expressions render`() {
        val sub = Select(DB.MYSQL).select("id").from("t")
        // The inner or-group keeps its parentheses in the output. Comparing with null renders IS
        // NULL rather than = NULL.
        val cond = (Emp.id ne 1 and (Emp.name eq null or (Emp.name notLike "x%"))) and
            Emp.dept.isNotNull() and (Emp.salary ge 1) and (Emp.salary le 2.5) and (Emp.id lt 3) and
            (Emp.id inList listOf(1, 2)) and (Emp.id notInList sub) and Clause.exists(sub) and
            Clause.notExists(sub) and (Emp.id gt Clause.any(sub)) and (Emp.id ne Clause.all(sub)) and
            (Emp.id eq Clause.some(sub)) and (Emp.salary eq sub.toExpr()) and (Emp.name eq "it's") and
            (Emp.dept eq true) and (QueryExprFunction("lower", listOf(Emp.name, "X")) eq "x")
        // Passing true as the second argument of count renders COUNT(DISTINCT ...). over() takes a
        // partition list and an order list.
        val sql = Select(DB.MYSQL).select(count(Emp.name, true).alias("c"), sum(Emp.salary), max(Emp.id)
            .over(listOf(Emp.dept), listOf(OrderBy(Emp.id, SqlOrderByOption.DESC)))).from(Emp).where(cond).sql()
        assertEquals(
            "SELECT COUNT(DISTINCT `emp`.`name`) AS `c`, SUM(`emp`.`salary`), " +
                "MAX(`emp`.`id`) OVER (PARTITION BY `emp`.`dept` ORDER BY `emp`.`id` DESC) FROM `emp` " +
                "WHERE `emp`.`id` <> 1 AND (`emp`.`name` IS NULL OR `emp`.`name` NOT LIKE 'x%') " +
                "AND `emp`.`dept` IS NOT NULL AND `emp`.`salary` >= 1 AND `emp`.`salary` <= 2.5 AND `emp`.`id` < 3 " +
                "AND `emp`.`id` IN (1, 2) AND `emp`.`id` NOT IN (SELECT `id` FROM `t`) " +
                "AND EXISTS (SELECT `id` FROM `t`) AND NOT EXISTS (SELECT `id` FROM `t`) " +
                "AND `emp`.`id` > ANY (SELECT `id` FROM `t`) AND `emp`.`id` <> ALL (SELECT `id` FROM `t`) " +
                "AND `emp`.`id` = SOME (SELECT `id` FROM `t`) AND `emp`.`salary` = (SELECT `id` FROM `t`) " +
                "AND `emp`.`name` = 'it''s' AND `emp`.`dept` = TRUE AND lower(`emp`.`name`, 'X') = 'x'",
            sql
        )
    }

    @Test
    fun `alias does not change the shared column`() {
        // The expected SQL has no AS, so alias must hand back a separate column and leave the
        // shared Emp.id unchanged.
        Emp.id.alias("x")
        assertEquals("SELECT `emp`.`id` FROM `emp`", Select(DB.MYSQL).select(Emp.id).from(Emp).sql())
    }

    @Test
    fun `dialect rules for names, paging and locks`() {
        // The same builder call renders differently per dialect. SQLite omits FOR UPDATE, and SQL
        // Server places the lock as WITH (UPDLOCK) after the table. With no ordering, SQL Server
        // supplies ORDER BY (SELECT NULL) before OFFSET/FETCH.
        val expected = mapOf(
            DB.MYSQL to "SELECT `a` FROM `t` LIMIT 5 OFFSET 10 FOR UPDATE",
            DB.PGSQL to "SELECT \"a\" FROM \"t\" LIMIT 5 OFFSET 10 FOR UPDATE",
            DB.SQLITE to "SELECT \"a\" FROM \"t\" LIMIT 5 OFFSET 10",
            DB.SQLSERVER to "SELECT [a] FROM [t] WITH (UPDLOCK) ORDER BY (SELECT NULL) OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY",
            DB.ORACLE to "SELECT \"a\" FROM \"t\" OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY FOR UPDATE"
        )
        expected.forEach { (db, sql) -> assertEquals(sql, Select(db).select("a").from("t").limit(5, 10).forUpdate().sql()) }
        // Hive renders the offset first: limit(5).offset(10) becomes LIMIT 10, 5.
        assertEquals("SELECT `a` FROM `t` LIMIT 10, 5", Select(DB.HIVE).select("a").from("t").limit(5).offset(10).sql())
        // A ClickHouse limit with no offset still renders OFFSET 0.
        assertEquals("SELECT `a` FROM `t` LIMIT 5 OFFSET 0", Select(DB.CLICKHOUSE).select("a").from("t").limit(5).sql())
        // When an explicit ORDER BY is present, SQL Server uses it instead of the placeholder
        // ordering, with OFFSET 0.
        assertEquals(
            "SELECT [a] FROM [t] AS [x] ORDER BY [a] ASC OFFSET 0 ROWS FETCH NEXT 5 ROWS ONLY",
            Select(DB.SQLSERVER).select("a").from("t", "x").orderByAsc("a").limit(5).sql()
        )
        // Oracle renders the table alias without AS.
        assertEquals("SELECT \"x\".* FROM \"t\" \"x\"", Select(DB.ORACLE).select("x.*").from("t").alias("x").sql())
        // With no select list the builder emits *. SQL Server renders true as 1.
        assertEquals("SELECT * FROM [t] WHERE [b] = 1", Select(DB.SQLSERVER).from("t").where(Clause.column("b") eq true).sql())
    }

    @Test
    fun `join, group with having, IN subquery, EXISTS and over run`() = Hosts.each { conn ->
        conn.seed()
        // The a.id < b.id condition keeps each same-department pair once and drops self-pairs.
        // Rows are read by the labels "name" and "other".
        val pairs = conn.select("a.name", "b.name other").from(Emp, "a").join(Emp).alias("b")
            .on(Clause.column("a.dept") eq Clause.column("b.dept") and (Clause.column("a.id") lt Clause.column("b.id")))
            .orderByAsc("a.name").queryMap()
        assertEquals(listOf("ann" to "bob", "cid" to "dan"), pairs.map { it["name"] to it["other"] })

        val groups = conn.select(Emp.dept, sum(Emp.salary).alias("total")).from(Emp)
            .groupBy(Emp.dept).having(sum(Emp.salary) gt 400).orderByDesc(Emp.dept).query<Pair<String, Number>>()
        // Sums are compared through toLong, so the check does not depend on the numeric type the
        // driver returns.
        assertEquals(listOf("c" to 500L, "b" to 700L), groups.map { it.first to it.second.toLong() })

        // The subquery uses the connection's dialect so that it quotes like the outer query it is
        // embedded in.
        val rich = Select(conn.db).select("dept").from(Emp).where(Emp.salary ge 300)
        val inSub = conn.select(Emp.name).from(Emp).where(Emp.dept inList rich).orderByAsc(Emp.name).query<String>()
        assertEquals(listOf("cid", "dan", "eve"), inSub)

        // The EXISTS subquery is uncorrelated, so it is true for every row or for none. The id <=
        // 2 filter is what narrows the result to ann and bob.
        val exists = conn.select(Emp.name).from(Emp)
            .where(Clause.exists(Select(conn.db).select("id").from(Emp).where(Emp.salary gt 450)))
            .where(Emp.id le 2).orderByAsc(Emp.id).query<String>()
        assertEquals(listOf("ann", "bob"), exists)

        // The count window partitions by dept, so each row gets the size of its department. In id
        // order this gives 2, 2, 2, 2, 1.
        val ranked = conn.select(Emp.name, count().over(listOf(Emp.dept)).alias("n")).from(Emp)
            .orderByAsc(Emp.id).query<Pair<String, Number>>()
        assertEquals(listOf(2L, 2L, 2L, 2L, 1L), ranked.map { it.second.toLong() })
    }
}
