package ast

/**
 * 语法树节点的标记接口
 */
interface SqlNode
