/*
 * Sealed base for expression nodes, so every subclass must stay in this package and module.
 */
package ast.expr

import ast.SqlNode

sealed class SqlExpr : SqlNode
