package app.containers

/**
 * Map helpers for the call lists.
 */
object MapUtilsKt {
    /** The entries of [map] as pairs, in its iteration order. */
    fun <K, V> toPairList(map: Map<K, V>): List<Pair<K, V>> = map.toList()
}
