/*
 * Maps each subquery predicate to its keyword text, with NOT EXISTS written as two words.
 */
package ast.expr

enum class SqlSubQueryPredicate(val predicate: String) {
    EXISTS("EXISTS"),
    NOT_EXISTS("NOT EXISTS"),
    ANY("ANY"),
    ALL("ALL"),
    SOME("SOME")
}
