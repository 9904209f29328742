/*
 * Reacts to an incoming XMPP stanza that carries a burn extension by removing matching stored data
 * and posting an event on the event bus. process reads the extension and its type, then launches a
 * coroutine in the given scope according to that type. Private and group messages go to the
 * message repository, calls and conferences go to the call-record repository through
 * clearBurnedMessage, and group chats are cleared per jid depending on multi-device state. All
 * work runs asynchronously, so process returns before any deletion has finished.
 */
package app.xmpp.handlers

import app.attachments2.MessageRepository
import app.messaging.MpopService
import app.xmpp.utils.MessageUtils
import extensions.BurnExtension
import calls.events.actions.ClearAction
import calls.events.actions.EventBusPoster
import calls.events.actions.JidEvent
import calls.events.actions.LongHolder
import calls.events.actions.StringHolder
import coroutines.MainScope
import repositories.CallRecordRepository
import repositories.ContactRepository
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

class IncomingBurnHandler(
    private val appIOScope: MainScope,
    private val eventBusService: EventBusPoster,
    private val mpopService: MpopService,
    private val rosterService: ContactRepository,
    private val pendingMessageStore: CallRecordRepository,
    private val messageRepository: MessageRepository
) {

    /**
     * Returns without launching anything when the stanza has no burn extension or the extension
     * has no type.
     */
    fun process(stanza: Message) {
        val burn = MessageUtils.getBurnExtension(stanza)
        if (burn == null) {
            Timber.w("Burn extension null. Cannot continue.")
            return
        }

        val type = burn.type
        if (type == null) {
            Timber.w("Burn extension doesn't contain type. Cannot continue.")
            return
        }

        // Type strings not listed here fall through the when and are ignored without a log entry.
        when (type) {
            "message" -> {
                appIOScope.launch {
                    val messageId = burn.id
                    if (messageId != null) {
                        // With an id, only that one message is handled: it is marked burned first
                        // and then deleted.
                        messageRepository.also {
                            it.markBurnedById(messageId)
                            it.deleteMessageById(messageId)
                        }
                    } else {
                        // No message id: clear the whole conversation.
                        val bareContactJid = burn.contactJid
                        // If the roster has no contact for this jid, the conversation is still
                        // cleared but no JidEvent is posted; otherwise each of the contact's jids
                        // gets its own event.
                        if (bareContactJid != null) {
                            messageRepository.clearConversation(bareContactJid)
                            // Notify for every jid of the contact.
                            rosterService.getContact(bareContactJid)?.jids?.forEach {
                                eventBusService.postEvent(JidEvent(it))
                            }
                        } else {
                            // With neither an id nor a contact jid, the sender's conversation is
                            // cleared, while the event carries the stanza's raw from address
                            // instead of the sender jid taken from MessageUtils.
                            messageRepository.clearConversation(MessageUtils.getSenderJid(stanza))
                            eventBusService.postEvent(JidEvent(stanza.from))
                        }
                    }
                }
            }
            "groupchat_message" -> {
                appIOScope.launch {
                    val messageId = burn.id
                    // Group message burns need an id; without one nothing is marked and no event
                    // is posted. Unlike the one-to-one case, the message is only marked and never
                    // deleted.
                    if (messageId != null) {
                        messageRepository.also {
                            it.markBurnedById(messageId)
                        }
                        eventBusService.postEvent(LongHolder())
                    }
                }
            }
            "call" -> {
                // Call and conference burns take the same clearing path.
                appIOScope.launch {
                    clearBurnedMessage(stanza, burn)
                }
            }
            "conference" -> {
                appIOScope.launch {
                    clearBurnedMessage(stanza, burn)
                }
            }
            "groupchat" -> {
                appIOScope.launch {
                    // With multi-device on and a sender that is one of this account's own jids,
                    // the group message is cleared by id alone. Otherwise it is cleared for each
                    // jid of the sending contact, and for none if the sender is not in the roster.
                    if (mpopService.isMPopEnabled) {
                        if (mpopService.jids.contains(MessageUtils.getSenderJid(stanza))) {
                            messageRepository.clearGroupMessage(burn.id)
                        } else {
                            val contact = rosterService.getContact(MessageUtils.getSenderJid(stanza))
                            contact?.let {
                                for (jid in contact.jids) {
                                    messageRepository.clearMessageForJid(jid, burn.id)
                                }
                            }
                        }
                    } else {
                        // Without multi-device, only the sender jid's copy is cleared.
                        messageRepository.clearMessageForJid(MessageUtils.getSenderJid(stanza), burn.id)
                    }
                    // This event is posted in every groupchat branch, including when no roster
                    // contact matched.
                    eventBusService.postEvent(StringHolder(burn.id))
                }
            }
        }
    }

    /**
     * Deletes call records by the most specific key available: the message id first, then the
     * extension's contact jid, then the stanza sender. A ClearAction is posted in all three cases.
     */
    private fun clearBurnedMessage(stanza: Message, burn: BurnExtension) {
        if (burn.id != null) {
            pendingMessageStore.deleteByMessageId(burn.id)
        } else if (burn.contactJid != null) {
            pendingMessageStore.deleteByJid(burn.contactJid!!)
        } else {
            pendingMessageStore.deleteByJid(MessageUtils.getSenderJid(stanza))
        }
        eventBusService.postEvent(ClearAction())
    }
}
