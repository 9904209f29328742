package app.collections

/**
 * The comparison the list comparators use: natural order of two nullable values, null first.
 */
object ComparisonHelper {
    fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)
}
