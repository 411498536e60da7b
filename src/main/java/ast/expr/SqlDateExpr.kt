/*
 * Renders a date as a single-quoted literal in year-month-day hour:minute:second form, using the
 * default time zone.
 */
package ast.expr

import java.text.SimpleDateFormat
import java.util.Date

data class SqlDateExpr(val date: Date) : SqlExpr() {
    override fun toString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return "'${sdf.format(date)}'"
    }
}
