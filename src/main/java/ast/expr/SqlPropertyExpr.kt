/*
 * Holds a name qualified by its owner, with both parts kept as plain strings.
 */
package ast.expr

data class SqlPropertyExpr(val owner: String, val name: String) : SqlExpr()
