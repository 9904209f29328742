@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.compose.material.ripple

import androidx.room.InvalidationTracker
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class a_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        // kind selects the cast for target; any value other than 0 or 1 takes the broadcast-post
        // branch.
        when (kind) {
            0 -> RippleHostView.a(target as RippleHostView)
            1 -> (target as InvalidationTracker).onAutoCloseCallback()
            else -> (target as NewBroadcastPostActivity).handlePostAction("Update")
        }
    }
}
