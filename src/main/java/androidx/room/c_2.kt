package androidx.room

import com.google.firebase.messaging.FirebaseMessaging
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class c_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> MultiInstanceInvalidationClient.a(target as MultiInstanceInvalidationClient)
            1 -> {
                val messaging = target as FirebaseMessaging
                val autoInit = messaging.g
                // An explicit auto-init setting wins; when it is null, the fallback on the
                // enclosing object decides. Both are read under the lock.
                val enabled = synchronized(autoInit) {
                    autoInit.a()
                    val explicit = autoInit.c
                    explicit ?: autoInit.`this$0`.a.h()
                }
                if (enabled) {
                    messaging.e()
                }
            }
            else -> {
                val activity = target as NewBroadcastPostActivity
                // Disables posting; kind 3 in d_2 re-enables it.
                activity.postButton.isEnabled = false
            }
        }
    }
}
