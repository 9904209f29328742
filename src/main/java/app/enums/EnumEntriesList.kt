package app.enums

import java.io.Serializable
import kotlin.collections.AbstractList

/**
 * Read-only list over the enum's entries array, where each constant's ordinal is its index.
 */
internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), RandomAccess, Serializable {
    override val size: Int get() = entries.size

    /**
     * The identity check at the ordinal slot rejects a constant of another enum class whose
     * ordinal happens to fall in range.
     */
    override fun contains(element: T): Boolean {
        // Check if the enum is in range of this enum class entries.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun get(index: Int): T {
        // Reject an index outside the entries
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element)
            ordinal
        else
            -1
    }

    /**
     * Each constant appears once, so its last index equals its first.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
