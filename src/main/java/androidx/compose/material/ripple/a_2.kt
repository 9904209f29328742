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
            // Kind 0 was a lambda of Compose's RippleHostView (a synthetic member no served version exposes);
            // Compose runs its own, the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            // onAutoCloseCallback is private in Room; a direct call crashes the Kotlin backend.
            1 -> InvalidationTracker::class.java.getDeclaredMethod("onAutoCloseCallback")
                .apply { isAccessible = true }.invoke(target as InvalidationTracker)
            else -> (target as NewBroadcastPostActivity).handlePostAction("Update")
        }
    }
}
