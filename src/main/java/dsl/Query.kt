/*
 * Expression DSL in which no operator changes its receiver; each returns a new QueryBinary,
 * QueryIn or QueryAlias node, and getQueryExpr later turns that node into syntax tree nodes. The
 * right side of a QueryBinary stays Any? until getExpr resolves it, so it may be a constant, a
 * Query, a list or a SelectQuery.
 */
package dsl

import ast.expr.SqlBinaryOperator
import query.select.SelectQuery

/**
 * 查询表达式的基类
 * 列、常量、函数、条件都由此派生，通过 visitor.getQueryExpr 转换为语法树
 */
abstract class Query {
    /** 设置别名，返回新的表达式，不修改自身 */
    fun alias(name: String): Query = QueryAlias(this, name)

    /** 等于，value 为 null 时为 IS NULL */
    infix fun eq(value: Any?): Query = if (value == null) isNull() else QueryBinary(this, SqlBinaryOperator.EQ, value)

    /** 不等于，value 为 null 时为 IS NOT NULL */
    infix fun ne(value: Any?): Query = if (value == null) isNotNull() else QueryBinary(this, SqlBinaryOperator.NE, value)

    /**
     * Unlike eq, this operator does not rewrite a null value; getExpr turns the null into
     * SqlNullExpr on the right side.
     */
    infix fun gt(value: Any?): Query = QueryBinary(this, SqlBinaryOperator.GT, value)

    infix fun ge(value: Any?): Query = QueryBinary(this, SqlBinaryOperator.GE, value)

    infix fun lt(value: Any?): Query = QueryBinary(this, SqlBinaryOperator.LT, value)

    infix fun le(value: Any?): Query = QueryBinary(this, SqlBinaryOperator.LE, value)

    infix fun like(value: Any?): Query = QueryBinary(this, SqlBinaryOperator.LIKE, value)

    infix fun notLike(value: Any?): Query = QueryBinary(this, SqlBinaryOperator.NOT_LIKE, value)

    /**
     * Infix calls group from left to right, so a and b or c builds or(and(a, b), c), which prints
     * as (a AND b) OR c because the visitor brackets a child whose AND/OR differs from its
     * parent's operator.
     */
    infix fun and(query: Query): Query = QueryBinary(this, SqlBinaryOperator.AND, query)

    infix fun or(query: Query): Query = QueryBinary(this, SqlBinaryOperator.OR, query)

    fun isNull(): Query = QueryBinary(this, SqlBinaryOperator.IS, null)

    fun isNotNull(): Query = QueryBinary(this, SqlBinaryOperator.IS_NOT, null)

    infix fun inList(list: List<*>): Query = QueryIn(this, list, false)

    infix fun inList(select: SelectQuery): Query = QueryIn(this, select, false)

    infix fun notInList(list: List<*>): Query = QueryIn(this, list, true)

    infix fun notInList(select: SelectQuery): Query = QueryIn(this, select, true)
}

/** 带别名的表达式 */
class QueryAlias(val query: Query, val alias: String) : Query()

/** 二元运算，右侧为常量、Query 或子查询 */
class QueryBinary(val left: Query, val operator: SqlBinaryOperator, val right: Any?) : Query()

/** IN / NOT IN，value 为列表或子查询 */
class QueryIn(val query: Query, val value: Any, val isNot: Boolean) : Query()
