package com.fenvotor.saltim.messaging.ui.forward

import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.ViewModel
import com.cascade.secure.R
import com.fenvotor.saltim.attachments.service.AttachmentService
import coroutines.MainScope
import calls.events.actions.EventBusPoster
import calls.events.actions.MessageRequests
import app.attachments.FileService
import chat.helpers.JidUtils
import app.velvator.OutgoingVelvatorHandler
import app.attachments2.MessageRepository
import org.greenrobot.eventbus.EventBus
import preferences.PreferenceService
import repositories.AttachmentRepository
import repositories.GroupRepository
import resources.ResourceService
import timber.log.Timber

class ForwardContactSelectorActivityViewModel @ViewModelInject constructor(
    private val messageRepository: MessageRepository,
    private val appIOScope: MainScope,
    private val attachmentService: AttachmentService,
    private val eventBusService: EventBusPoster,
    private val resourceService: ResourceService,
    private val groupRepository: GroupRepository,
    private val preferenceService: PreferenceService,
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    jidUtils: JidUtils,
    private val fileService: FileService,
    private val contactSource: AttachmentRepository
) : ViewModel() {

    /**
     * Sends the single recipient `to` a text naming the current user; type is passed through to
     * the request.
     */
    fun notifyForwarded(to: String, type: Int) {
        Timber.i("Notifying: $to that I've forwarded a message")
        val sendTo = ArrayList<String>().apply { add(to) }
        val body = resourceService.getString(R.string.user_forwarded_message, preferenceService.getUserName())
        val request = MessageRequests.SendMessageRequest(
            sendTo, body, null, null, null, null, null, null, null, false, null, null, null, null,
            true, "forward", null, false, type
        )

        // velvator-enabled sessions send through the outgoing velvator handler
        if (preferenceService.isVelvatorEnabled()) {
            // Uses the same routing rule as sendMessage.
            outgoingVelvatorHandler.handle(request)
        } else {
            EventBus.getDefault().post(request)
        }
    }

    /**
     * Builds the request on both paths; without velvator it is posted through eventBusService rather
     * than the default EventBus directly.
     */
    fun sendMessage(messageObject: MessageRequests.SendMessageRequest.SendMessageBuilder) {
        if (!preferenceService.isVelvatorEnabled()) {
            val messageEvent = messageObject.build()
            eventBusService.postEvent(messageEvent)
        } else {
            val messageEvent = messageObject.build()
            outgoingVelvatorHandler.handle(messageEvent)
        }
    }
}
