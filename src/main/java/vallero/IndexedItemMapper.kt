/*
 * Maps an index to mapper(item); since mapper is NullFunction1, that is null.
 */
package vallero

class IndexedItemMapper(mapper: NullFunction1, val items: List<*>) : (Int) -> Any? {
    val mapper: (Any?) -> Any? = mapper

    override fun invoke(index: Int): Any? {
        return mapper(items[index])
    }
}
