package ast.statement.ddl

import ast.expr.SqlExpr
import ast.statement.SqlStatement

/**
 * CREATE TABLES
 * 仅支持 创建表 单语句操作
 * CREATE TABLE test (
 *	id int primary key not null,
 *	content text not null default 'null'
 * );
 */
data class SqlCreateTable(
    // 表名称
    var name: SqlExpr? = null,
    // 字段列表
    val columnList: MutableList<SqlCreateTableColumn> = mutableListOf()
) : SqlStatement
