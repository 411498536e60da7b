/*
 * Identity transform for result rows; the input list itself is returned unchanged.
 */
package query.select

internal object SelectPreviousPageMapClosure : (List<Map<String, Any?>>) -> List<Map<String, Any?>> {
    override fun invoke(rows: List<Map<String, Any?>>): List<Map<String, Any?>> {
        return rows
    }
}
