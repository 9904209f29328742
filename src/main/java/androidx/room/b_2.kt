package androidx.room

import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import org.webrtc.SurfaceTextureHelper

class b_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 was a lambda of Room's AutoCloser (a synthetic member no served version exposes); the app
            // never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            1 -> {
                val activity = target as NewBroadcastPostActivity
                val adapter = activity.mediaAdapter
                if (adapter != null) {
                    // Only reached when the media adapter exists, and mediaUri must then be
                    // non-null or this throws.
                    adapter.selectedUri = activity.mediaUri!!
                }
            }
            else -> (target as SurfaceTextureHelper).forceFrame()
        }
    }
}
