/*
 * Creates null-filled arrays of a checked, non-negative size, and resets a half-open index range
 * (from inclusive, to exclusive) of such an array back to null.
 */
package app.calls.viewmodel

fun newNullArray(capacity: Int): Array<Any?> {
    require(capacity >= 0) {
        "capacity must be non-negative."
    }
    @Suppress("RemoveExplicitTypeArguments")
    return arrayOfNulls<Any>(capacity)
}

fun Array<Any?>.clearRange(from: Int, to: Int) {
    for (i in from until to) {
        this[i] = null
    }
}
