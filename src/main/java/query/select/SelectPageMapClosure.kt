/*
 * Returns the page rows exactly as given, performing no conversion.
 */
package query.select

internal object SelectPageMapClosure : (List<Map<String, Any?>>) -> List<Map<String, Any?>> {
    override fun invoke(rows: List<Map<String, Any?>>): List<Map<String, Any?>> {
        return rows
    }
}
