package favourites.contacts

/**
 * Maps an item index to the result of [keyFunction] for the item at that index of [items].
 */
class ItemKeyMapper(private val keyFunction: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * The index must lie within items, or an IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = keyFunction(items[index])
}
