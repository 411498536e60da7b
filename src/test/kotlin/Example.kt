/*
 * The README example: it creates a book table in a SQLite file, inserts four rows, prints a
 * filtered and limited select with its SQL, then prints one page with its totals.
 */
import database.DB
import database.DBConnection
import dsl.TableSchema
import java.io.File
import org.sqlite.SQLiteDataSource

data class Book(var id: Int? = null, var title: String? = null, var price: Int? = null) {
    companion object : TableSchema("book") {
        val id = column("id").primaryKey()
        val title = column("title")
        val price = column("price")
    }
}

/** README 中的示例: 在 SQLite 文件上建表、插入、查询、分页 */
fun main() {
    // The old database file is deleted, so each run starts from an empty database; mkdirs makes
    // sure the target directory exists.
    val file = File("target/example.db").apply { parentFile.mkdirs(); delete() }
    val conn = DBConnection(SQLiteDataSource().apply { url = "jdbc:sqlite:${file.path}" }, DB.SQLITE)

    conn.createTable("book").column("id", "INTEGER", primary = true)
        .column("title", "VARCHAR(50)", notNull = true).column("price", "INTEGER").exec()
    conn.insert(listOf(Book(1, "Kotlin", 40), Book(2, "SQL", 25), Book(3, "JDBC", 30), Book(4, "Maven", 20)))

    // Prices of 30 or less are 30, 25 and 20. Sorted descending and limited to 2, the result is
    // JDBC and SQL.
    val cheap = conn.select().from(Book).where(Book.price le 30).orderByDesc(Book.price).limit(2)
    println(cheap.sql())
    cheap.query<Book>().forEach { println(it) }

    // The page size is 3 and the page number is 2. Four books make two pages, so the data holds
    // only book 4.
    val page = conn.select().from(Book).orderByAsc(Book.id).page<Book>(3, 2)
    println("page 2 of ${page.totalPage}, ${page.totalCount} books: ${page.data}")
}
