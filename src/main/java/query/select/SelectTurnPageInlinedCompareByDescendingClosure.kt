/*
 * Sorts Pairs descending by second component; the swapped arguments put nulls last.
 */
package query.select

class SelectTurnPageInlinedCompareByDescendingClosure<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues((b as Pair<*, Comparable<*>>).second, (a as Pair<*, Comparable<*>>).second)
    }

}
