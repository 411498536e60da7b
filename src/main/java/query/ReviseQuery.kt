/*
 * Runs the built SQL. A null conn throws, and outside a transaction the connection closes even
 * when execution fails.
 */
package query

import database.exec

/**
 * 修改类语句（增删改、DDL）的基类
 */
abstract class ReviseQuery : BasedQuery {
    /**
     * 执行语句，返回影响行数；非事务时执行后关闭连接
     */
    fun exec(): Int {
        try {
            return conn!!.exec(sql())
        } finally {
            if (!isTransaction) conn?.close()
        }
    }
}
