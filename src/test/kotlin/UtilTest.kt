/*
 * The tests check two util helpers. The first captures what convertClassToObject prints for
 * UserInfo. The second has generateEntity write entity files for new MySQL and PostgreSQL tables,
 * compares them with the gen classes, and reads a row back through those classes. generateEntity
 * on SQLite is expected to throw TypeCastException.
 */
import database.DB
import database.exec
import gen.MyGen
import gen.PgGen
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.math.BigDecimal
import java.nio.file.Files
import java.sql.Timestamp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import util.convertClassToObject
import util.generateEntity

/**
 * The camelCase property names are expected to print as snake_case columns, and the class as the
 * user_info table.
 */
class UserInfo(var userName: String? = null, var id: Int? = null)

class UtilTest {
    @Test
    fun `convertClassToObject prints a TableSchema companion`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Printed output is captured here, and stdout is restored in finally even if the call
        // throws.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            convertClassToObject<UserInfo>()
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString("UTF-8").lines()
        assertEquals("companion object : TableSchema(\"user_info\") {", lines[0])
        // Compared as a set, so the order of the two column lines is not checked.
        assertEquals(setOf("    val userName = column(\"user_name\")", "    val id = column(\"id\")"), lines.subList(1, 3).toSet())
        assertEquals("}", lines[3])
    }

    /** 生成的文件除包名外与测试目录中编译过的 gen 类相同，并用它读回数据 */
    @Test
    fun `generateEntity writes compilable entities for MySQL and PostgreSQL`() {
        val created = Timestamp.valueOf("2024-01-02 03:04:05")
        listOf(Triple(Hosts.mysql, "my_gen", "INT AUTO_INCREMENT"), Triple(Hosts.pgsql, "pg_gen", "SERIAL")).forEach { (conn, table, incr) ->
            conn.dropIfExists(table)
            val big = if (conn.db == DB.MYSQL) "BIGINT" else "INT8"
            conn.createTable(table).column("id", incr, primary = true).column("user_name", "VARCHAR(20)")
                .column("created", "TIMESTAMP").column("amount", "DECIMAL(10,2)").column("big", big).exec()
            // 表的所有者与库名不同时也要生成
            if (conn.db == DB.PGSQL) conn.connection.use { it.exec("ALTER TABLE pg_gen OWNER TO pg_database_owner") }
            conn.insert(table).value("user_name" to "ann", "created" to created, "amount" to 1.5, "big" to 9000000000L).exec()

            val dir = Files.createTempDirectory("gen").toFile()
            conn.generateEntity("backend", dir.path + "/")
            val name = if (conn.db == DB.MYSQL) "MyGen" else "PgGen"
            // The package line is rewritten so that only the rest of the file is compared.
            val generated = File(dir, "$name.kt").readText().replaceFirst(Regex("package .*"), "package gen")
            assertEquals(File("src/test/kotlin/gen/$name.kt").readText(), generated, "${conn.db}")
            dir.deleteRecursively()
        }
        val my = Hosts.mysql.select().from(MyGen).query<MyGen>().single()
        // The 1.5 stored in DECIMAL(10,2) reads back with scale 2, and BigDecimal equality takes
        // scale into account.
        assertEquals(MyGen(1, "ann", created, BigDecimal("1.50"), 9000000000L), my)
        val pg = Hosts.pgsql.select().from(PgGen).query<PgGen>().single()
        assertEquals(PgGen(1, "ann", created, BigDecimal("1.50"), 9000000000L), pg)
        assertFailsWith<TypeCastException> { Hosts.sqlite.generateEntity("backend", "x/") }
    }
}
