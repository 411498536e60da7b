/*
 * Prints the wrapped number through its own toString, so the output format follows its concrete
 * type.
 */
package ast.expr

data class SqlNumberExpr(val number: Number) : SqlExpr() {
    override fun toString(): String {
        return number.toString()
    }
}
