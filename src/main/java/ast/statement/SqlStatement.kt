/*
 * Marker interface that sets whole statements apart from other syntax tree nodes; it adds no
 * members.
 */
package ast.statement

import ast.SqlNode

interface SqlStatement : SqlNode
