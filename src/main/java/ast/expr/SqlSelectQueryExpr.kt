/*
 * Wraps a select query so it can appear anywhere an expression is accepted.
 */
package ast.expr

import ast.statement.select.SqlSelectQuery

data class SqlSelectQueryExpr(val query: SqlSelectQuery) : SqlExpr()
