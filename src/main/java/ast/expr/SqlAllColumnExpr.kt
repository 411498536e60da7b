package ast.expr

/**
 * 全部列: * 或 owner.*
 */
data class SqlAllColumnExpr(val owner: String? = null) : SqlExpr()
