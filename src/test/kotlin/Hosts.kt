/*
 * Shared test setup. Hosts gives lazy connections to a temporary SQLite file, a MySQL server and a
 * PostgreSQL server, and runs a test block on each in turn. The Emp and Item entities with their
 * table schemas are used across the tests. The extension helpers rebuild emp and item, so each
 * test starts from known rows.
 */
import database.DB
import database.DBConnection
import database.exec
import dsl.TableSchema
import java.io.File
import org.mariadb.jdbc.MariaDbDataSource
import org.postgresql.ds.PGSimpleDataSource
import org.sqlite.SQLiteDataSource

/** 测试用的三个真实数据库，地址可由环境变量设置 */
object Hosts {
    /**
     * Each setting falls back to a local default when the environment variable is unset.
     */
    private fun env(name: String, default: String) = System.getenv(name) ?: default

    /**
     * Each host is created on first use. A test that only touches sqlite never opens the servers.
     */
    val sqlite by lazy {
        // A new temporary file per JVM gives an empty database that is deleted at exit.
        val file = File.createTempFile("backend", ".db").apply { deleteOnExit() }
        DBConnection(SQLiteDataSource().apply { url = "jdbc:sqlite:${file.path}" }, DB.SQLITE)
    }

    val mysql by lazy {
        val source = MariaDbDataSource(env("MYSQL_URL", "jdbc:mariadb://127.0.0.1:3306/backend"))
        source.user = env("MYSQL_USER", "backend")
        source.setPassword(env("MYSQL_PASSWORD", "backend"))
        DBConnection(source, DB.MYSQL)
    }

    val pgsql by lazy {
        val source = PGSimpleDataSource()
        source.setURL(env("PGSQL_URL", "jdbc:postgresql://127.0.0.1:5432/backend"))
        source.user = env("PGSQL_USER", "backend")
        source.password = env("PGSQL_PASSWORD", "backend")
        DBConnection(source, DB.PGSQL)
    }

    /** 在每个数据库上运行，失败时指明数据库 */
    fun each(block: (DBConnection) -> Unit) = listOf(sqlite, mysql, pgsql).forEach {
        try {
            block(it)
        } catch (e: Throwable) {
            throw AssertionError("${it.db}: ${e.message}", e)
        }
    }
}

data class Emp(var id: Int? = null, var name: String? = null, var dept: String? = null, var salary: Int? = null) {
    companion object : TableSchema("emp") {
        val id = column("id").primaryKey()
        val name = column("name")
        val dept = column("dept")
        val salary = column("salary")
    }
}

/** 自增主键的实体 */
data class Item(var id: Int? = null, var title: String? = null) {
    companion object : TableSchema("item") {
        /**
         * Marked as an auto-increment key, so inserted items may leave id null.
         */
        val id = column("id").primaryKey().incr()
        val title = column("title")
    }
}

/**
 * The table name goes into the SQL unquoted. The JDBC connection is closed after the statement by
 * use.
 */
fun DBConnection.dropIfExists(table: String) = connection.use { it.exec("DROP TABLE IF EXISTS $table") }

/** 重建 emp 表: 5 行，dept a a b b c，salary 100..500 */
fun DBConnection.seed() {
    dropIfExists("emp")
    createTable("emp").column("id", "INTEGER", primary = true).column("name", "VARCHAR(20)")
        .column("dept", "VARCHAR(20)").column("salary", "INTEGER").exec()
    // Row i gets id i + 1, the i-th name, the i-th letter of aabbc as dept and salary (i + 1) *
    // 100. For example, i = 2 gives Emp(3, cid, b, 300).
    insert(listOf("ann", "bob", "cid", "dan", "eve").mapIndexed { i, name ->
        Emp(i + 1, name, "aabbc"[i].toString(), (i + 1) * 100)
    })
}

/** 重建 item 表，主键自增 */
fun DBConnection.seedItem() {
    dropIfExists("item")
    // Auto-increment is spelled per dialect. SQLite uses a plain INTEGER primary key, which
    // assigns ids itself.
    val type = mapOf(DB.MYSQL to "INTEGER AUTO_INCREMENT", DB.PGSQL to "SERIAL")[db] ?: "INTEGER"
    createTable("item").column("id", type, primary = true).column("title", "VARCHAR(20)").exec()
}
