package ast.expr

/**
 * 标识符（列名、表名），输出时按方言加引号
 */
data class SqlIdentifierExpr(val name: String) : SqlExpr()
