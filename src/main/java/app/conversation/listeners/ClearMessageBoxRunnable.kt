/*
 * Hides the chooser when run; INVISIBLE keeps its layout space, unlike GONE.
 */
package app.conversation.listeners

import android.view.View
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class ClearMessageBoxRunnable(val activity: AbstractConversationActivity) : Runnable {
    override fun run() {
        activity.chooser.visibility = View.INVISIBLE
    }
}
