package util

/** List builders. */
object ListUtils {

    /** A new mutable list of the items. */
    @JvmStatic
    fun <T> asArrayList(vararg items: T): ArrayList<T> = arrayListOf(*items)
}
