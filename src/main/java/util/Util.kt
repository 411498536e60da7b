/*
 * Generates Kotlin model source. One helper prints a TableSchema companion for an existing class,
 * and generateEntity reads table and column metadata from a MySQL or PostgreSQL connection and
 * writes one data class file per table. Each database branch lists the tables and queries each
 * table's columns in ordinal order. It maps each database type name to a nullable Kotlin type,
 * then emits a TableSchema companion whose columns are marked as primary key or auto-increment.
 * humpToLine and lineToHump convert between camel-case and underscore names.
 */
package util

import database.DB
import database.DBConnection
import java.io.File
import kotlin.reflect.KProperty
import kotlin.reflect.full.declaredMembers

/**
 * 根据kotlin属性，生成基于TableSchema构建的静态模型表对象
 */
inline fun <reified T : Any> convertClassToObject() {
    val clazz = T::class
    // simpleName is null for anonymous classes, so the !! throws for those.
    val name = clazz.simpleName!!
    println("companion object : TableSchema(\"${humpToLine(name)}\") {")
    // Only properties declared on T itself are printed. Each column gets the underscore form of
    // the property name, e.g. userName becomes column("user_name").
    for (property in clazz.declaredMembers.filterIsInstance<KProperty<*>>()) {
        println("    val ${property.name} = column(\"${humpToLine(property.name)}\")")
    }
    println("}")
}

/**
 * 自动生成指定数据库的实体类
 * @receiver 数据库连接
 * @param dbName 数据库名称
 * @param path 保存路径
 */
fun DBConnection.generateEntity(dbName: String, path: String) {
    val outDir = File(path)
    // mkdir creates only the last directory level, so the parent of path must already exist.
    if (!outDir.exists()) outDir.mkdir()
    // Derives the package from the path, e.g. "src/main/kotlin/entity/" loses "src/main/kotlin/"
    // to give "entity/", then "entity.", and trimming the dots gives "entity".
    val packageName = """src/\w+/\w+/""".toRegex().replace(path, "").replace("/", ".").trim { it == '.' }
    // Only MySQL and PostgreSQL have generators; any other DB throws TypeCastException.
    when(db) {
        DB.MYSQL -> {
            generateEntityForMysql(this, dbName, path, packageName)
        }
        DB.PGSQL -> {
            generateEntityForPgsql(this, dbName, path, packageName)
        }
        else -> throw TypeCastException("生成实体类功能暂不支持此类数据库")
    }
}

fun generateEntityForMysql(dbConnection: DBConnection, dbName: String, path: String, packageName: String) {
    // SHOW TABLES returns a single column whose name varies, so the first key of each row is read.
    // An empty result returns before any file is written.
    val tableNames = dbConnection.nativeSelect("SHOW TABLES").queryMap().ifEmpty { return }.map {
        val key = it.keys.toList()[0]
        it[key].toString()
    }
    for (tableName in tableNames) {
        val columns = dbConnection.nativeSelect("SELECT COLUMN_NAME, DATA_TYPE, EXTRA, COLUMN_KEY FROM information_schema.`COLUMNS` WHERE TABLE_SCHEMA  = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION ASC", dbName, tableName).queryMap()

        val entityCode = StringBuilder()
        // These flags record whether any column mapped to Date or BigDecimal, so the matching
        // import is added only when needed.
        var haveDate = false
        var haveDecimal = false
        entityCode.append("data class ${lineToHump(tableName)}(")
        for ((index, item) in columns.withIndex()) {
            // Type names are upper-cased before matching, so "decimal" maps to BigDecimal.
            // Unlisted types, such as BLOB, become Any.
            val dataType = when (item["DATA_TYPE"].toString().uppercase()) {
                "INTEGER", "ID", "BIGINT" -> {
                    "Long"
                }
                "TINYINT", "INT", "SMALLINT", "MEDIUMINT" -> {
                    "Int"
                }
                "VARCHAR", "TEXT", "JSON", "CHAR", "TINYTEXT", "MEDIUMTEXT", "LONGTEXT" -> {
                    "String"
                }
                "DATETIME", "DATE", "TIME", "TIMESTAMP", "YEAR" -> {
                    haveDate = true
                    "Date"
                }
                "DECIMAL", "NUMERIC" -> {
                    haveDecimal = true
                    "BigDecimal"
                }
                "BIT" -> {
                    "Boolean"
                }
                "DOUBLE" -> {
                    "Double"
                }
                "FLOAT" -> {
                    "Float"
                }
                else -> "Any"
            }
            // Every property is nullable and defaults to null, so the data class can be built with
            // no arguments. For example, user_name becomes the property userName.
            entityCode.append("var ${lineToHump(item["COLUMN_NAME"].toString(), false)}: ${dataType}? = null")
            // The separator goes after every column except the last.
            if (index < columns.size - 1) entityCode.append(", ")
        }
        entityCode.append(") {\n")

        // The companion keeps the raw table and column names, while the property names are camel
        // case.
        entityCode.append("    companion object : TableSchema(\"$tableName\") {\n")
        for (item in columns) {
            entityCode.append("        val ${lineToHump(item["COLUMN_NAME"].toString(), false)} = column(\"${item["COLUMN_NAME"]}\")")
            // Every column whose COLUMN_KEY is PRI gets primaryKey(), so each column of a
            // composite key is marked.
            val columnKey = item["COLUMN_KEY"].toString().lowercase()
            if (columnKey == "pri") {
                entityCode.append(".primaryKey()")
            }
            val extra = item["EXTRA"].toString().lowercase()
            // Only an EXTRA value exactly equal to auto_increment adds incr().
            if (extra == "auto_increment") {
                entityCode.append(".incr()")
            }
            entityCode.append("\n")
        }
        entityCode.append("    }\n")
        entityCode.append("}")

        // The header is built after the body because its imports depend on flags set while mapping
        // types.
        val entity = StringBuilder()
        entity.append("package $packageName")
        entity.append("\n\n")
        entity.append("import dsl.TableSchema")
        if (haveDate) {
            entity.append("\nimport java.util.Date")
        }
        if (haveDecimal) {
            entity.append("\nimport java.math.BigDecimal")
        }
        entity.append("\n\n")
        entity.append(entityCode)

        // path is joined directly to the file name, so it must end with a separator. For example,
        // "src/main/kotlin/entity/" and user_info give src/main/kotlin/entity/UserInfo.kt; an
        // existing file is overwritten.
        val f = File("$path${lineToHump(tableName)}.kt")
        f.writeText(entity.toString())
    }
}

fun generateEntityForPgsql(dbConnection: DBConnection, dbName: String, path: String, packageName: String) {
    // Lists only tables in the public schema. When dbName is not the connected database, the
    // current_database() check returns no rows, and no files are written.
    val tableNames = dbConnection.nativeSelect("SELECT tablename FROM pg_tables WHERE schemaname = 'public' AND current_database() = ?", dbName).queryMap().ifEmpty { return }.map {
        it["tablename"].toString()
    }
    for (tableName in tableNames) {
        val columns = dbConnection.nativeSelect("SELECT column_name, udt_name, column_default FROM information_schema.\"columns\" WHERE table_catalog = ? AND table_name = ? ORDER BY ordinal_position ASC", dbName, tableName).queryMap()
        // Collects the attribute names in the table's primary-key constraint (contype 'p'), with
        // the table matched by relname alone.
        val pkCols = dbConnection.nativeSelect("""SELECT
    pg_attribute.attname AS pkname
FROM
    pg_constraint
INNER JOIN pg_class ON
    pg_constraint.conrelid = pg_class.oid
INNER JOIN pg_attribute ON
    pg_attribute.attrelid = pg_class.oid
    AND pg_attribute.attnum = ANY(pg_constraint.conkey)
WHERE
    pg_class.relname = ?
    AND pg_constraint.contype = 'p'""", tableName).queryMap().map {
            it["pkname"].toString()
        }

        val entityCode = StringBuilder()
        var haveDate = false
        var haveDecimal = false
        entityCode.append("data class ${lineToHump(tableName)}(")
        for ((index, item) in columns.withIndex()) {
            // udt_name holds internal names, so "int4" maps to Int, while names not listed here,
            // such as timestamptz, become Any.
            val dataType = when (item["udt_name"].toString().uppercase()) {
                "ID", "BIGINT", "INT8" -> {
                    "Long"
                }
                "INT2", "INT4" -> {
                    "Int"
                }
                "VARCHAR", "TEXT", "JSON", "CHAR", "JSONB" -> {
                    "String"
                }
                "TIMESTAMP", "TIME" -> {
                    haveDate = true
                    "Date"
                }
                "NUMERIC" -> {
                    haveDecimal = true
                    "BigDecimal"
                }
                "BIT", "BOOL" -> {
                    "Boolean"
                }
                "FLOAT8", "MONEY" -> {
                    "Double"
                }
                "FLOAT4" -> {
                    "Float"
                }
                else -> "Any"
            }
            entityCode.append("var ${lineToHump(item["column_name"].toString(), false)}: ${dataType}? = null")
            if (index < columns.size - 1) entityCode.append(", ")
        }
        entityCode.append(") {\n")

        entityCode.append("    companion object : TableSchema(\"$tableName\") {\n")
        for (item in columns) {
            entityCode.append("        val ${lineToHump(item["column_name"].toString(), false)} = column(\"${item["column_name"]}\")")
            if (item["column_name"].toString() in pkCols) {
                entityCode.append(".primaryKey()")
            }
            val columnDefault = item["column_default"].toString().lowercase()
            // A default containing nextval, meaning the column is fed by a sequence, adds incr().
            // A null default turns into the text "null" and does not match.
            if (columnDefault.contains("nextval")) {
                entityCode.append(".incr()")
            }
            entityCode.append("\n")
        }
        entityCode.append("    }\n")
        entityCode.append("}")

        val entity = StringBuilder()
        entity.append("package $packageName")
        entity.append("\n\n")
        entity.append("import dsl.TableSchema")
        if (haveDate) {
            entity.append("\nimport java.util.Date")
        }
        if (haveDecimal) {
            entity.append("\nimport java.math.BigDecimal")
        }
        entity.append("\n\n")
        entity.append(entityCode)

        val f = File("$path${lineToHump(tableName)}.kt")
        f.writeText(entity.toString())
    }
}

/**
 * Puts an underscore before each upper-case letter except the first character and lower-cases
 * everything, e.g. UserInfo becomes user_info and ID becomes i_d.
 */
fun humpToLine(string: String): String {
    val builder = StringBuilder()
    for ((index, c) in string.withIndex()) {
        if (c.isUpperCase() && index > 0) {
            builder.append("_")
        }
        builder.append(c.lowercaseChar())
    }
    return builder.toString()
}

/**
 * Drops each underscore and upper-cases the letter after it, and upper-cases the first letter only
 * when firstUpper is set. For example, user_name becomes UserName, or userName with firstUpper
 * false. Other letters keep their case, so USER_NAME becomes USERNAME.
 */
fun lineToHump(string: String, firstUpper: Boolean = true): String {
    val builder = StringBuilder()
    var upperCase = false
    for ((i, c) in string.withIndex()) {
        if (c == '_') {
            upperCase = true
        } else if (upperCase || (i == 0 && firstUpper)) {
            builder.append(c.uppercaseChar())
            upperCase = false
        } else {
            builder.append(c)
        }
    }
    return builder.toString()
}
