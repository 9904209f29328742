package androidx.room

import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import org.webrtc.SurfaceTextureHelper

class b_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> AutoCloser.b(target as AutoCloser)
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
