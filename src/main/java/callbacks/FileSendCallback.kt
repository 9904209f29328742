package callbacks

import calls.events.actions.MessageRequests
import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import org.greenrobot.eventbus.EventBus

/**
 * Sends the request of a file stored for a group: straight to the outgoing handler when the
 * server says so, otherwise through the event bus like the texts.
 */
class FileSendCallback(private val viewModel: GroupConversationActivityViewModel) :
        (MessageRequests.SendMessageRequest) -> Unit {
    override fun invoke(request: MessageRequests.SendMessageRequest) {
        if (viewModel.settings.isVelvatorEnabled()) {
            viewModel.messageQueue.send(request)
        } else {
            EventBus.getDefault().post(request)
        }
    }
}
