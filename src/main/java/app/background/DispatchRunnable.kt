package app.background

import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import org.webrtc.SurfaceTextureHelper

/**
 * Runs one of three actions chosen by kind; target must have the type that branch casts to, or run
 * throws ClassCastException.
 */
class DispatchRunnable(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (this.kind) {
            // Kind 0 was a library lambda that only threw (through an R8 outline no served version exposes);
            // the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            1 -> {
                (this.target as GroupConversationActivity).markMentionsRead()
            }
            else -> (this.target as SurfaceTextureHelper).stopListening()
        }
    }
}
