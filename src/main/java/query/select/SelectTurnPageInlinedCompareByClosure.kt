/*
 * Orders elements, which must be Pairs, ascending by second component; nulls sort first.
 */
package query.select

class SelectTurnPageInlinedCompareByClosure<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues((a as Pair<*, Comparable<*>>).second, (b as Pair<*, Comparable<*>>).second)
    }

}
