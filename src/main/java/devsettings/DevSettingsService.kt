/*
 * Fills the local message store with bulk generated incoming messages for a fixed list of test
 * contacts. createLargeChats looks up each contact by JID and skips any that are not found. For
 * each contact it does find, it launches an IO coroutine on the injected scope. That coroutine
 * builds 4000 messages and writes them in one batch insert. The unread flag only decides whether
 * read_time is set.
 */
package devsettings

import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import coroutines.MainScope
import time.DateTimeFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.attachments2.MessageRepository
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import preferences.PreferenceService
import timber.log.Timber
import java.util.ArrayList
import java.util.UUID

class DevSettingsService(
  private val preferenceService: PreferenceService,
  private val messageDao: MessageRepository,
  private val contactDao: ContactRepository,
  private val chatDao: GroupRepository,
  private val groupDao: GroupMemberRepository,
  private val appIOScope: MainScope
) {

  var counter = 0
  /**
   * sent_time is taken secondDelay back and delivered_time firstDelay back, so with 10 and 5 each
   * message is sent before it is delivered.
   */
  val firstDelay = 5L
  val secondDelay = 10L


  /**
   * With unread true, the messages have no read_time; with false, read_time is set just before the
   * creation time.
   */
  fun createLargeChats(unread: Boolean) {

    val contacts = ArrayList<Contact>()
    contactDao.getContact("test.user+pixel5_at_mail.example@xmpp.example")?.let { contacts.add(it) }
    contactDao.getContact("test.user+a10s_at_mail.example@xmpp.example")?.let { contacts.add(it) }
    contactDao.getContact("test.user+a70cascade_at_mail.example@xmpp.example")?.let { contacts.add(it) }
    contactDao.getContact("test.user+emu_at_mail.example@xmpp.example")?.let { contacts.add(it) }
    contactDao.getContact("test.user+p20_at_mail.example@xmpp.example")?.let { contacts.add(it) }
    contactDao.getContact("test.user+pixel3a_at_mail.example@xmpp.example")?.let { contacts.add(it) }
    contactDao.getContact("test.user+ipad_at_mail.example@xmpp.example")?.let { contacts.add(it) }

    // If none of the contacts exist, only an error is logged and no coroutine is launched.
    if (contacts.isEmpty()) {
      Timber.e("Failed to find a contact to generate a chat with")
      return
    }

    contacts.forEach { contact ->
      if (unread) {
        Timber.i("Adding a ton of unread messages for: ${contact.jid}")
      } else {
        Timber.i("Adding a ton of read messages for: ${contact.jid}")
      }

      // A fresh list is made per contact inside forEach, so each coroutine inserts only its own
      // contact's messages.
      val messages = ArrayList<Message2>()
      // Inserts run on Dispatchers.IO, and the method returns without waiting for them.
      appIOScope.launch(Dispatchers.IO) {
        for (index in 0 until 4000) {
          val msg = Message2().apply {
            body = "${UUID.randomUUID()}"
            attachment = null
            burn_delay = -1
            created_time = DateTimeFactory().toDate()
            related_jid = contact.jid
            outgoing = false
            correlation_id = null
            // A random UUID makes each packet_id unique, and the "dummy-" prefix marks these as
            // generated.
            packet_id = "dummy-${UUID.randomUUID()}"
            delivered_time = DateTimeFactory().minus(firstDelay).toDate()
            sent_time = DateTimeFactory().minus(secondDelay).toDate()
            group_event = false
            if (!unread) {
              read_time = DateTimeFactory().minus(2).toDate()
            }
          }
          messages.add(msg)
        }
        // All 4000 messages for the contact go to insertInTx in one spread-array call rather than
        // one insert each.
        messageDao.messageDao.insertInTx(*(messages.toTypedArray().clone()))
      }
    }
    // This logs once every coroutine has been launched, possibly before any insert has finished.
    Timber.i("Created unread horrors complete")
  }

}
