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
            0 -> {
                androidx.recyclerview.widget.a_2.c(this.target)
                // this path always ends in an exception
                throw NullPointerException()
            }
            1 -> {
                (this.target as GroupConversationActivity).markMentionsRead()
            }
            else -> (this.target as SurfaceTextureHelper).stopListening()
        }
    }
}
