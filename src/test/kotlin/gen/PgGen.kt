/*
 * This is the entity expected from generateEntity for the PostgreSQL pg_gen table. UtilTest
 * compares generated text with this file and queries rows through it.
 */
package gen

import dsl.TableSchema
import java.util.Date
import java.math.BigDecimal

data class PgGen(var id: Int? = null, var userName: String? = null, var created: Date? = null, var amount: BigDecimal? = null, var big: Long? = null) {
    companion object : TableSchema("pg_gen") {
        val id = column("id").primaryKey().incr()
        val userName = column("user_name")
        val created = column("created")
        val amount = column("amount")
        val big = column("big")
    }
}
