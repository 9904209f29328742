package chat.helpers

import com.fenvotor.saltim.db.Message2

/**
 * Told by a message adapter when the selection of its messages changes.
 */
interface MessageAdapterCallbacks {
    fun onSelectionChanged(selected: List<Message2>)
}
