/*
 * Shared contract for builders: a connection, a transaction flag and the SQL text the builder
 * produces.
 */
package query

import java.sql.Connection

/**
 * 所有查询构建器的基础接口
 */
interface BasedQuery {
    var conn: Connection?

    var isTransaction: Boolean

    fun sql(): String
}
