/*
 * Mutable SELECT tree that builders fill in and the output visitor prints clause by clause.
 * addCondition and addHaving grow where and having by ANDing each new condition onto the existing
 * one, so a, b, c becomes (a AND b) AND c. copy gives fresh lists, but the list elements, the
 * table source, the conditions and the limit object are the same instances as in the original.
 */
package ast.statement.select

import ast.expr.SqlBinaryExpr
import ast.expr.SqlBinaryOperator
import ast.expr.SqlExpr
import ast.limit.SqlLimit
import ast.order.SqlOrderBy
import ast.table.SqlTableSource

/**
 * SELECT 语句
 */
class SqlSelect(
    // 是否去重
    var distinct: Boolean = false,
    // 查询列
    val selectList: MutableList<SqlSelectItem> = mutableListOf(),
    // 查询的表
    var from: SqlTableSource? = null,
    // where 条件
    var where: SqlExpr? = null,
    // 分组
    val groupBy: MutableList<SqlExpr> = mutableListOf(),
    // having 条件
    var having: SqlExpr? = null,
    // 排序
    val orderBy: MutableList<SqlOrderBy> = mutableListOf(),
    // 分页
    var limit: SqlLimit? = null,
    // 是否加锁
    var forUpdate: Boolean = false
) : SqlSelectQuery() {
    fun addSelectItem(expr: SqlExpr, alias: String? = null) {
        // Items print in insertion order, and a null alias prints no AS.
        selectList.add(SqlSelectItem(expr, alias))
    }

    fun addCondition(condition: SqlExpr) {
        where = where?.let { SqlBinaryExpr(it, SqlBinaryOperator.AND, condition) } ?: condition
    }

    fun addHaving(condition: SqlExpr) {
        having = having?.let { SqlBinaryExpr(it, SqlBinaryOperator.AND, condition) } ?: condition
    }

    /**
     * 复制语句，列表各自独立，修改副本不影响原语句
     */
    fun copy(limit: SqlLimit? = this.limit): SqlSelect = SqlSelect(
        distinct, selectList.toMutableList(), from, where, groupBy.toMutableList(),
        having, orderBy.toMutableList(), limit, forUpdate
    )
}
