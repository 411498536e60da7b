package ast.statement.ddl

import ast.SqlNode
import ast.expr.SqlExpr

/**
 * 创建表字段描述对象
 */
data class SqlCreateTableColumn(
    // 字段名称
    var name: SqlExpr? = null,
    // 是否作为主键
    var primary: Boolean = false,
    // 字段是否为 not null
    var notNull: Boolean = false,
    // 字段数据类型
    var dataType: String? = null,
    // 字段默认数据
    var default: SqlExpr? = null
) : SqlNode
