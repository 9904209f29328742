package listeners

import android.view.View
import com.fenvotor.saltim.db.Message2

/**
 * What a screen that shows message rows hears from them. The rows reach it through their context
 * (the hosting activity), so every message screen implements it; a screen overrides only what it
 * reacts to.
 */
interface ConversationListener {
    /** A tap on a row's burn timer. */
    fun onItemClick(position: Int, view: View) {}

    /** A tap on a message (while selecting: toggles its selection). */
    fun onMessageClicked(message: Message2) {}

    /** A row's details (time, status) were shown or hidden. */
    fun onMessageDetailsToggled(position: Int) {}

    /** A long press on a message: selection starts with it. */
    fun onMessageLongClick(message: Message2) {}

    /** A tap on a reply's quote: the list goes to the quoted message. */
    fun scrollToMessage(message: Message2) {}

    fun onMessageAdded(message: Message2) {}

    fun onMessageUpdated(message: Message2) {}

    fun onMessageRemoved(message: Message2) {}

    fun onMessageDeleted(message: Message2) {}

    fun onItemChanged(position: Int) {}

    fun onCountChanged(totalUnread: Int) {}

    fun onMessageSelected(message: Message2) {}
}
