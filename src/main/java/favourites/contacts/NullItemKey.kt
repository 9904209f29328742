package favourites.contacts

/**
 * Item function that returns null for every item.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to keys based on position.
     */
    override fun invoke(item: Any?): Any? = null
}
