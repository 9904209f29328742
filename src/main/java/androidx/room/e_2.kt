package androidx.room

import conversation.BaseMessageAdapter
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import views.ViewUtils2 as ViewVisibility

class e_2(
    val kind: Int,
    val target: Any,
    val argument: Any
) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0, 1 and 2 were lambdas of Room's MultiInstanceInvalidationClient, WindowManager's
            // SidecarWindowBackend and Firebase Performance's gauge collection (synthetic members no served
            // version exposes); the app never builds them.
            0, 1, 2 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            else -> {
                // Jumps to the newest message and resets the scroll state
                val activity = target as AbstractConversationActivity
                val adapter = argument as BaseMessageAdapter
                // itemCount - 1 is the last adapter position, holding the newest message; an empty
                // adapter gives -1.
                activity.recyclerView.scrollToPosition(adapter.itemCount - 1)
                // Reaching the bottom clears the unread counter and hides the jump button; the two
                // flags then record that the list is at its end.
                activity.newMessageCount = 0
                ViewVisibility.hide(activity.moveToNewMessage)
                activity.isScrolledUp = false
                activity.isAtBottom = true
            }
        }
    }
}
