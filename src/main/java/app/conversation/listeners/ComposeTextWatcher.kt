/*
 * Keeps the compose area in step with typing. Any pending change hides the chooser. Each change
 * sets the action button's look and the send mode from three things: whether the text is blank,
 * whether a message is being edited, and whether reply text exists. The send-enabled state is then
 * refreshed.
 */
package app.conversation.listeners

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import extensions.hide

class ComposeTextWatcher(val activity: AbstractConversationActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        activity.chooser.visibility = View.INVISIBLE
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        // Whitespace-only text counts as blank, so "  " takes the blank branches.
        val sent = !s.isBlank()
        if (sent) {
            activity.actionButtonLayout.background = activity.getDrawable(R.drawable.bg_positive_round_button)
            if (activity.editingMessage != null) {
                activity.enterEditMode()
            } else {
                activity.resetSendMode()
            }
            activity.initCustomViews()
        } else if (activity.editingMessage != null) {
            activity.actionButtonLayout.background = activity.getDrawable(R.drawable.bg_pause_round_button)
        } else if (!activity.replyService.hasText()) {
            activity.sendMode = 1
            activity.actionImage.setImageResource(R.drawable.ic_mic)
            activity.cameraButton.hide()
        }
        activity.updateSendEnabled()
    }

    override fun afterTextChanged(s: Editable) {
        /* no-op */
    }

}
