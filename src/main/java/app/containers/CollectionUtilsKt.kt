package app.containers

/**
 * Conversions between pair lists and maps for the call lists; insertion order is kept.
 */
object CollectionUtilsKt {
    /** A map of the pairs in their order; a later pair with the same key replaces the earlier value. */
    fun <K, V> pairsToMap(pairs: Iterable<Pair<K, V>>): Map<K, V> = pairs.toMap(LinkedHashMap())

    /** A mutable copy of [map] in its iteration order. */
    fun <K, V> mutableCopy(map: Map<K, V>): LinkedHashMap<K, V> = LinkedHashMap(map)
}
