/*
 * Wraps a read-only list of expressions; covariant T lets a narrower list be used as a wider one.
 */
package ast.expr

data class SqlListExpr<out T : SqlExpr>(val items: List<T> = emptyList()) : SqlExpr() {
}
