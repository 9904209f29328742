/*
 * Sends the composed text when the keyboard's Done action fires and returns false so the event
 * stays unconsumed. Unlike the compose editor listener, it never checks for an edit in progress.
 */
package app.conversation.listeners

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class ImeSendActionListener(val activity: AbstractConversationActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(pTextView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.sendText(false)
        }
        return false
    }
}
