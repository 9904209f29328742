/*
 * Routes each send-message request from the single conversation view model: into its message queue
 * when the velvator setting is on, else through its eventPoster.
 */
package app.conversation

import calls.events.actions.MessageRequests
import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel

internal class SingleConversationEventHandler(conversationViewModel: SingleConversationActivityViewModel)
    : Function1<MessageRequests.SendMessageRequest, Unit> {
    private val viewModel = conversationViewModel

    override fun invoke(event: MessageRequests.SendMessageRequest) {
        if (viewModel.settings.isVelvatorEnabled()) {
            viewModel.messageQueue.send(event)
        } else {
            viewModel.eventPoster.postEvent(event)
        }
    }
}
