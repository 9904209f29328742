package androidx.room

import conversation.BaseMessageAdapter
import androidx.window.layout.SidecarWindowBackend
import androidx.window.layout.WindowLayoutInfo
import com.google.firebase.perf.util.Timer as i_2
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import gauges.GaugeCollector
import views.ViewUtils2 as ViewVisibility

class e_2(
    val kind: Int,
    val target: Any,
    val argument: Any
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> `MultiInstanceInvalidationClient$callback$1`.i(
                target as MultiInstanceInvalidationClient,
                argument as Array<String>
            )
            1 -> SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(
                target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper,
                argument as WindowLayoutInfo
            )
            2 -> {
                val collector = target as GaugeCollector
                val reading = collector.collectReading(argument as i_2)
                // A null reading is dropped, not stored.
                if (reading != null) {
                    collector.readings.add(reading)
                }
            }
            else -> {
                // Jumps to the newest message and resets the scroll state
                val activity = target as AbstractConversationActivity
                val adapter = argument as BaseMessageAdapter
                // itemCount - 1 is the last adapter position, holding the newest message; an empty
                // adapter gives -1.
                activity.getMessageRecycler().scrollToPosition(adapter.itemCount - 1)
                // Reaching the bottom clears the unread counter and hides the jump button; the two
                // flags then record that the list is at its end.
                activity.newMessageCount = 0
                ViewVisibility.hide(activity.getScrollToBottomButton())
                activity.isScrolledUp = false
                activity.isAtBottom = true
            }
        }
    }
}
