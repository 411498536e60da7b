package ast.statement.select

import ast.statement.SqlStatement

/**
 * 查询语句的基类: SELECT、UNION、VALUES、WITH
 */
sealed class SqlSelectQuery : SqlStatement
