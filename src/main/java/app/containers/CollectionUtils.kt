package app.containers

/**
 * Copies and sorts of lists for the call lists.
 */
object CollectionUtils {
    /** A new list with the elements of [source], unaffected by later changes to it. */
    fun <T> copyToList(source: Iterable<T>): List<T> = source.toList()

    /** The elements of [source] sorted by [comparator] (stable). */
    fun <T> sortedByComparator(source: Iterable<T>, comparator: Comparator<in T>): List<T> = source.sortedWith(comparator)
}
