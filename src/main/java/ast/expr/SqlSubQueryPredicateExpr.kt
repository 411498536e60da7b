/*
 * Applies one subquery predicate keyword to a wrapped select query expression.
 */
package ast.expr

data class SqlSubQueryPredicateExpr(
        val select: SqlSelectQueryExpr,
        val predicate: SqlSubQueryPredicate
) : SqlExpr()
