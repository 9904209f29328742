/*
 * Private suspending wrapper that passes jid on to the view model's requestLastActive.
 */
package app.conversation

import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel

private suspend fun SingleConversationActivityViewModel.requestLastActive(
        jid: String
) {
    requestLastActive(jid)
}
