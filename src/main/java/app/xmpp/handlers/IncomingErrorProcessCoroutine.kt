package app.xmpp.handlers

import calls.events.actions.MessageRequests.SendMessageRequest
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.MessageDao
import timber.log.Timber
import utils.MessageLayoutUtils

/**
 * When an error arrives for a jid, this drops any stored session for that jid and re-sends one
 * unsent message to it.
 */
class IncomingErrorProcessCoroutine(val owner: IncomingErrorHandlerDeps, val jabberJid : String) {

  fun run() {

    val contact = owner.contactRepository.getContact(jabberJid)
    val communicationSet = AppDatabase.getGroupMemberDao().loadAll().map { it.jid }
    // Aborts only when the jid is neither a stored contact nor a stored group member. Either one
    // alone is enough to continue.
    if (contact == null && communicationSet.contains(jabberJid).not()) {
      Timber.e("Could not find contact to handle error for jid: $jabberJid")
      return
    }

    //
    // Delete any stored session for this jid and start again
    //

    // Delete session here
    owner.sessionRepository.loadByJid(jabberJid)?.also { session ->
      Timber.i("Found session. Deleting session record for: $jabberJid")
      owner.sessionRepository.delete(session)
    } ?: Timber.w("No session found for: $jabberJid on receiving error")


    //
    // Pull next un-sent message and send
    //

    owner.messageRepository.resetUnsentMessages(jabberJid)

    // Read after the reset so the list reflects what the reset changed.
    val unsentMessages = owner.messageRepository.getUnsentMessages(jabberJid)
    Timber.i("Found ${unsentMessages.size} unsent messages for: $jabberJid")

    if (unsentMessages.isNotEmpty()) {

      // Check we're not already encoding a message
      val queryBuilder = owner.messageRepository.messageDao.queryBuilder()
      queryBuilder.where(MessageDao.Properties.Related_jid.eq(jabberJid))
      queryBuilder.where(MessageDao.Properties.Outgoing.eq(true))
      queryBuilder.where(MessageDao.Properties.Delivered_time.isNull())
      queryBuilder.where(MessageDao.Properties.Sent_time.isNull())
      queryBuilder.where(MessageDao.Properties.Encoding_time.isNotNull())
      // An outgoing message for this jid with an encoding time but no sent or delivered time
      // counts as in progress. In that case nothing more is sent.
      if (queryBuilder.count() > 0) {
        Timber.w("We're already encoding a message for: $jabberJid.")
        return
      }

      // Send the oldest unsent message
      Timber.i("Sending oldest unsent message")
      // Only one message is handled per error. The rest stay unsent.
      val message = unsentMessages.first()
      if (!MessageLayoutUtils.hasAttachment(message)) {
        val messageId = message.id
        val jidList = ArrayList<String>()
        jidList.add(jabberJid)
        val body = message.body
        val forwardedObject = message.forwarded
        // With velvator enabled, only the velvator goes out here and no SendMessageRequest is posted.
        if(owner.preferenceService.isVelvatorEnabled()) {
          owner.outgoingVelvatorHandler.sendVelvator(jabberJid)
        } else {
          owner.eventBusService.postEvent(SendMessageRequest(jidList, body, null, null, null, null, null, null, messageId, forwardedObject, null, null, null, null, false, null, null, false, null))
        }
      } else {
        val messageId = message.id
        val attachmentType = message.attachment.mime
        val jidList = ArrayList<String>()
        jidList.add(jabberJid)
        val body = message.body
        val forwardedObject = message.forwarded
          if(owner.preferenceService.isVelvatorEnabled()) {
            owner.outgoingVelvatorHandler.sendVelvator(jabberJid)
          } else {
            // Same request as the text path, except the attachment mime type fills the seventh
            // argument.
            owner.eventBusService.postEvent(SendMessageRequest(jidList, body, null, null, null, null, attachmentType, null, messageId, forwardedObject, null, null, null, null, false, null, null, false, null))
          }
      }

    } else {
      Timber.w("No unsent messages for jid: $jabberJid")
    }
  }
}
