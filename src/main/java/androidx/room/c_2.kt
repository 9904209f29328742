package androidx.room

import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class c_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of Room's MultiInstanceInvalidationClient and FirebaseMessaging's
            // auto-init (synthetic members no served version exposes); the app never builds them.
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            else -> {
                val activity = target as NewBroadcastPostActivity
                // Disables posting; kind 3 in d_2 re-enables it.
                activity.postButton.isEnabled = false
            }
        }
    }
}
