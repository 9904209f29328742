/*
 * Turns an incoming chat-event stanza into a GroupEvent2 for the group it names and posts it on
 * the event bus.
 */
package app.xmpp.handlers

import calls.events.actions.EventBusPoster
import calls.events.actions.GroupEvent2
import extensions.ChatEventExtension
import org.jivesoftware.smack.packet.Message
import repositories.GroupRepository

class ChatEventHandler(
  private val chatRepository: GroupRepository,
  private val eventBusService: EventBusPoster,
) {
  fun handleChatEvent(stanza: Message) {
    // Stanzas without the chat-event extension, or naming a group the repository lacks, are
    // dropped with no event posted.
    val extension = stanza.getExtension("chat-event", "urn:xmpp:saltim:chat-event") as ChatEventExtension? ?:  return
    val group = chatRepository.getGroup(extension.groupId) ?: return
    eventBusService.postEvent(GroupEvent2(group))
  }
}
