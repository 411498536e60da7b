/*
 * Names the database dialects that connections and transactions carry as their db value.
 */
package database

enum class DB {
    MYSQL,
    ORACLE,
    PGSQL,
    HIVE,
    SQLSERVER,
    SQLITE,
    CLICKHOUSE
}
