/*
 * Handles the keyboard Done action in the compose field. It sends a new text message, or submits
 * the edit when a message is being edited.
 */
package app.conversation.listeners

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

class ComposeEditorActionListener(val activity: AbstractConversationActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(pTextView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (activity.editingMessage == null) {
                activity.sendText(false)
            } else {
                activity.submitEdit()
            }
        }
        // Returning false leaves the event unconsumed, so default editor handling still runs.
        return false
    }
}
