/*
 * Routes each send-message request from the group conversation view model. With the velvator
 * setting on, the request goes into the view model's message queue; otherwise it is posted on the
 * default EventBus.
 */
package app.conversation

import calls.events.actions.MessageRequests
import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import org.greenrobot.eventbus.EventBus

internal class GroupConversationEventHandler(conversationViewModel: GroupConversationActivityViewModel)
    : Function1<MessageRequests.SendMessageRequest, Unit> {
    private val viewModel = conversationViewModel

    override fun invoke(event: MessageRequests.SendMessageRequest) {
        if (viewModel.settings.isVelvatorEnabled()) {
            viewModel.messageQueue.send(event)
        } else {
            EventBus.getDefault().post(event)
        }
    }
}
