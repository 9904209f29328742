/*
 * Maps a numeric index to an element of the snapshot list and returns the wrapped function's
 * result for that element.
 */
package app.conversation.listeners

import androidx.compose.runtime.snapshots.SnapshotStateList

class ListItemLambda(function: NullReturningFunction, items: SnapshotStateList<*>) : (Any) -> Any? {
    val function: (Any?) -> Any? = function
    val items: List<*> = items

    override fun invoke(p1: Any): Any? {
        // A non-number argument fails the cast, and an out-of-range index throws.
        return function(items[(p1 as Number).toInt()])
    }
}
