/*
 * Converts DSL values into syntax tree nodes. getExpr handles constants, lists, Query values and
 * subqueries. getQueryExpr walks the Query subtypes recursively and returns a select item that
 * carries the expression and any alias. The two functions call each other: a QueryBinary's right
 * side goes back through getExpr, and a Query found there comes back through getQueryExpr.
 * checkOLAP is a separate guard that throws for HIVE and CLICKHOUSE.
 */
package visitor

import ast.expr.SqlAggFunctionExpr
import ast.expr.SqlAllColumnExpr
import ast.expr.SqlBinaryExpr
import ast.expr.SqlBooleanExpr
import ast.expr.SqlCharExpr
import ast.expr.SqlDateExpr
import ast.expr.SqlExpr
import ast.expr.SqlExprFunctionExpr
import ast.expr.SqlIdentifierExpr
import ast.expr.SqlInExpr
import ast.expr.SqlListExpr
import ast.expr.SqlNullExpr
import ast.expr.SqlNumberExpr
import ast.expr.SqlOverExpr
import ast.expr.SqlPropertyExpr
import ast.expr.SqlSelectQueryExpr
import ast.expr.SqlSubQueryPredicateExpr
import ast.order.SqlOrderBy
import ast.statement.select.SqlSelectItem
import database.DB
import dsl.Query
import dsl.QueryAggFunction
import dsl.QueryAlias
import dsl.QueryBinary
import dsl.QueryColumn
import dsl.QueryExprFunction
import dsl.QueryIn
import dsl.QueryOver
import dsl.QuerySub
import dsl.QuerySubQueryPredicate
import dsl.QueryTableColumn
import java.sql.SQLException
import java.util.Date
import query.select.SelectQuery

/**
 * 常量、Query 或子查询转换为表达式
 */
fun getExpr(value: Any?): SqlExpr = when (value) {
    // A List recurses per element, so listOf(1, "a") becomes a list node holding a number node and
    // a char literal. A SelectQuery is read through its select property, and any other type throws
    // SQLException naming its class.
    null -> SqlNullExpr()
    is Number -> SqlNumberExpr(value)
    is String -> SqlCharExpr(value)
    is Boolean -> SqlBooleanExpr(value)
    is Date -> SqlDateExpr(value)
    is List<*> -> SqlListExpr(value.map { getExpr(it) })
    // 语法树与方言无关，方言只在输出时区分
    is Query -> getQueryExpr(value, DB.MYSQL).expr
    is SelectQuery -> SqlSelectQueryExpr(value.select)
    else -> throw SQLException("不支持的数据类型: ${value::class.qualifiedName}")
}

/**
 * Query 转换为查询项（表达式及别名）
 */
fun getQueryExpr(query: Query, db: DB): SqlSelectItem = when (query) {
    is QueryAlias -> SqlSelectItem(getQueryExpr(query.query, db).expr, query.alias)
    is QueryColumn -> SqlSelectItem(columnExpr(query.column))
    is QueryTableColumn -> SqlSelectItem(SqlPropertyExpr(query.table, query.column))
    is QueryBinary -> SqlSelectItem(SqlBinaryExpr(getQueryExpr(query.left, db).expr, query.operator, getExpr(query.right)))
    is QueryIn -> SqlSelectItem(SqlInExpr(getQueryExpr(query.query, db).expr, getExpr(query.value), query.isNot))
    is QuerySubQueryPredicate -> SqlSelectItem(SqlSubQueryPredicateExpr(SqlSelectQueryExpr(query.select.select), query.predicate))
    is QueryAggFunction -> SqlSelectItem(aggExpr(query, db))
    is QueryOver -> SqlSelectItem(
        SqlOverExpr(
            aggExpr(query.agg, db),
            query.partitionBy.map { getQueryExpr(it, db).expr }.toMutableList(),
            query.orderBy.map { SqlOrderBy(getQueryExpr(it.query, db).expr, it.order) }.toMutableList()
        )
    )
    is QueryExprFunction -> SqlSelectItem(SqlExprFunctionExpr(query.name, query.args.map { getExpr(it) }.toMutableList()))
    is QuerySub -> SqlSelectItem(SqlSelectQueryExpr(query.selectQuery.select))
    else -> throw SQLException("不支持的表达式类型: ${query::class.qualifiedName}")
}

/**
 * Arguments go through getQueryExpr, so only Query values are accepted; any alias on them is
 * dropped and only the expression is kept.
 */
private fun aggExpr(query: QueryAggFunction, db: DB) =
    SqlAggFunctionExpr(query.name, query.args.map { getQueryExpr(it, db).expr }.toMutableList(), query.distinct)

/**
 * Splits on the last dot. "t.*" gives an owner-qualified star, "a.b.c" gives owner a.b (later
 * quoted per segment) and name c, "*" gives a bare star, and a name without dots stays a single
 * identifier.
 */
private fun columnExpr(column: String): SqlExpr {
    if (column.contains(".")) {
        val owner = column.substringBeforeLast(".")
        val name = column.substringAfterLast(".")
        return if (name == "*") SqlAllColumnExpr(owner) else SqlPropertyExpr(owner, name)
    }
    return if (column == "*") SqlAllColumnExpr() else SqlIdentifierExpr(column)
}

/**
 * OLAP 数据库（HIVE、CLICKHOUSE）不支持事务、加锁与写操作
 */
fun DB.checkOLAP() {
    if (this == DB.HIVE || this == DB.CLICKHOUSE) {
        throw SQLException("OLAP数据库不支持此操作")
    }
}
