/*
 * TimerTask that, when its Timer fires it, sets timedOut on the given single-conversation view
 * model.
 */
package app.conversation

import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel
import java.util.TimerTask

internal class ActiveTimerTask(
        private val viewModel: SingleConversationActivityViewModel
) : TimerTask() {

    override fun run() {
        viewModel.timedOut = true
    }
}
