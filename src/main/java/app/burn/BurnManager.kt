/*
 * Sends "burn" requests to peers as XMPP chat stanzas carrying a BurnExtension, then deletes the
 * matching local conversations or call records. Each public burn method configures a
 * BurnExtension.Builder, builds one or more extensions and hands each to sendBurnStanza together
 * with a recipient jid. sendBurnStanza wraps the extension in a Message, adds a GroupExtension for
 * group burns, and sends it through the application's stanzaSender if the stanza is small enough.
 * EventBus events such as ClearAction, StringHolder and MessageRequests are posted afterwards so
 * that listeners refresh their data.
 */
package app.burn

import android.widget.Toast
import org.greenrobot.eventbus.EventBus
import app.attachments2.MessageRepository
import app.groupsync.KeyBackupRecipientResolver
import app.messaging.MailerService
import app.messaging.MpopService
import app.recipients.RecipientLookup
import app.xmpp.support.StanzaMailer
import calls.events.actions.ClearAction
import calls.events.actions.MessageRequests
import calls.events.actions.StringHolder
import chat.helpers.JidUtils
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DaoProvider
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import extensions.BurnExtension
import extensions.GroupExtension
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import preferences.PreferenceService
import repositories.CallRecordRepository
import repositories.ContactGroupIndex
import repositories.ContactRepository
import repositories.GroupRepository
import timber.log.Timber

class BurnManager(
    val settingsStore: JidUtils,
    val mpopService: MpopService,
    val contactService: ContactRepository,
    val mailerService: MailerService,
    val accountService: RecipientLookup,
    val preferenceService: PreferenceService,
    val burnProvider: ContactGroupIndex,
    val contactsRepository: CallRecordRepository,
    val groupRepository: GroupRepository,
    val conversationService: MessageRepository,
    val mailer: StanzaMailer,
    val groupChatService: KeyBackupRecipientResolver
) {

    /**
     * Each contact goes through burnContactData, and each burnCallLogs call there runs
     * dao.deleteAll() and posts ClearAction. So with N contacts the whole call-record table is
     * cleared and the event posted at least N times.
     */
    fun burnAllContacts() {
        // Burn call/log data for all contacts
        contactsRepository.callContacts().forEach { burnContactData(it) }
    }

    fun burnAllMessages() {
        // Burn all message data
        val mpopEnabled = preferenceService.isMPopEnabled()
        // Contact jids are added first and group jids after them, with no de-duplication, so a jid
        // present in both lists is burned twice.
        val conversationJids = mutableListOf<String>()
        val contacts = contactService.getAll()
        val groups = groupRepository.getGroups()

        contacts.forEach { conversationJids.add(it.jid) }
        groups.forEach { conversationJids.add(it.jid) }

        // with MPOP enabled the other clients are told as well
        if (mpopEnabled) {
            // The sync variant also sends group burns to the MPOP jids and gives MPOP copies of
            // P2P burns the peer's jid in pair. burnConversation does neither.
            conversationJids.forEach { burnConversationAndSync(it, true) }
        } else {
            conversationJids.forEach { burnConversation(it, true) }
        }

        // request UI updates
        EventBus.getDefault().post(MessageRequests.NoOpAction())

        Toast.makeText(SaltIMApplication.AppHelper.getInstance().getApplicationContext(), R.string.gc_burnallmessages, Toast.LENGTH_SHORT).show()
    }

    /**
     * One builder is reused for every stanza in this block. Stanzas for the contact's own jids are
     * built before pair is set, while every MPOP stanza is built after pair = contact.jid, so only
     * the MPOP copies carry the peer's jid.
     */
    fun burnContact(contact: Contact) {
        // Burn all messaging data for P2P and groups
        //
        // Method will iterate over all jids of the p2p contact
        with(BurnExtension.Builder()) {
            burnType = "message"
            contact.jids.forEach { participantJid ->
                val burn = this.build()
                sendBurnStanza(burn, participantJid, null)
            }

            // Burn other MPOP clients
            getMpopContacts().forEach { participantJid ->
                pair = contact.jid
                val burn = this.build()
                sendBurnStanza(burn, participantJid, null)
            }
            Timber.d("The P2P messages have been burned")

            // An unknown contact only prints a stack trace here, so the group burns below still
            // run.
            try {
                conversationService.deleteConversation(contact.jid)
            } catch (e: ContactDoesNotExistException) {
                e.printStackTrace()
            }
        }

        // Burn the group data
        val queryBuilder = DaoProvider.getGroupMemberDao().queryBuilder()
        queryBuilder.where(GroupMemberDao.Properties.Jid.eq(contact.jid))
        // Each GroupMember row for this contact's jid yields one "groupchat" burn with removed =
        // true. That burn is sent to every jid of the contact, tagged with the group's jid.
        val groupMembers = queryBuilder.list() as List<GroupMember>

        for (groupMember in groupMembers) {
            with(BurnExtension.Builder()) {
                burnType = "groupchat"
                affectedObjectId = groupRepository.groupJidFor(groupMember.group_jid)
                removed = true
                contact.jids.forEach { contactJid ->
                    sendBurnStanza(build(), contactJid, groupRepository.groupJidFor(groupMember.group_jid))
                }
            }
            Timber.d("My group messages were burnt for %s", groupMember.jid)
        }

        // request UI updates
        EventBus.getDefault().post(StringHolder())
    }

    /**
     * Burns on the contact's own jids leave pair unset, while burns on MPOP jids set pair to the
     * contact's jid so those clients know which peer's logs are meant.
     */
    fun burnContactData(contact: Contact) {
        // Burn P2P and MPOP call logs
        contact.jids.forEach { participantJid ->
            burnCallLogs(participantJid,null)
        }
        getMpopContacts().forEach { participantJid ->
            burnCallLogs(participantJid,contact.jid)
        }
    }

    /**
     * For a group jid, the recipients are the related_jid of every outgoing message stored for
     * that group, plus the MPOP jids when MPOP is enabled. For any other jid it falls through to a
     * P2P burn.
     */
    fun burnConversationAndSync(jid: String, burnRequestedFromSyncMessage: Boolean) {
        if (KeyBackupRecipientResolver.isGroupJid(jid)) {
            val grpJid: String? = groupRepository.groupJidFor(jid)
            // our outgoing messages in this group
            val queryBuilder = DaoProvider.getMessageDao().queryBuilder()
            queryBuilder.where(MessageDao.Properties.Group_jid.eq(grpJid))
            queryBuilder.where(MessageDao.Properties.Outgoing.eq(true))
            val rows = queryBuilder.list()

            // The set removes duplicates. For example, outgoing rows to a, b and a, plus MPOP jid
            // m, give {a, b, m}, which is three stanzas.
            val buildJids: MutableSet<String> = hashSetOf()

            if (!rows.isNullOrEmpty()) {
                for (row in rows) {
                    buildJids.add(row.related_jid)
                }
            }

            if (mpopService.isMPopEnabled()) {
                val mpop: List<String> = mpopService.getJids()
                for (pair in mpop) {
                    buildJids.add(pair)
                }
            }

            // With no recipients, nothing is sent and the local group conversation is not deleted
            // either.
            if (buildJids.isNotEmpty()) {
                for (jid in buildJids) {
                    with(BurnExtension.Builder()) {
                        burnType = "groupchat"
                        affectedObjectId = grpJid
                        removed = burnRequestedFromSyncMessage
                        sendBurnStanza(build(), jid, grpJid)
                    }
                }
                // The for-loop's jid is scoped to the loop body, so the deletion here uses the
                // method parameter.
                if (grpJid != null) {
                    conversationService.deleteGroupConversation(jid)
                } else {
                    try {
                        conversationService.deleteConversation(jid)
                    } catch (e: ContactDoesNotExistException) {
                        Timber.e("Asked to burn a conversation for an unknown contact : $jid")
                    }
                }
            }
        } else {
            with(BurnExtension.Builder()) {
                burnType = "message"
                removed = burnRequestedFromSyncMessage

                // If the contact is unknown, no stanza goes to contact jids. The MPOP stanzas are
                // still sent, but pair is left unset because the let block is skipped.
                val contact = contactService.getContact(jid)
                contact?.jids?.forEach { participantJid ->
                    val burn = this.build()
                    sendBurnStanza(burn, participantJid, null)
                }
                getMpopContacts().forEach { participantJid ->
                    contact?.let {
                        pair = contact.jid
                    }
                    val burn = this.build()
                    sendBurnStanza(burn, participantJid, null)
                }
                try {
                    conversationService.deleteConversation(jid)
                } catch (e: ContactDoesNotExistException) {
                    Timber.e("Asked to burn a conversation for an unknown contact : $jid")
                }
            }
        }
    }

    /**
     * The group branch matches burnConversationAndSync minus the MPOP recipients. The P2P branch
     * sends a single stanza to the given jid instead of to each of the contact's jids.
     */
    fun burnConversation(jid: String, burnRequestedFromSyncMessage: Boolean) {
        if (KeyBackupRecipientResolver.isGroupJid(jid)) {
            val grpJid: String? = groupRepository.groupJidFor(jid)
            // our outgoing messages in this group
            val queryBuilder = DaoProvider.getMessageDao().queryBuilder()
            queryBuilder.where(MessageDao.Properties.Group_jid.eq(grpJid))
            queryBuilder.where(MessageDao.Properties.Outgoing.eq(true))
            val rows = queryBuilder.list()

            val buildJids: MutableSet<String> = hashSetOf()

            if (!rows.isNullOrEmpty()) {
                for (row in rows) {
                    buildJids.add(row.related_jid)
                }
            }

            if (buildJids.isNotEmpty()) {
                for (jid in buildJids) {
                    with(BurnExtension.Builder()) {
                        burnType = "groupchat"
                        affectedObjectId = grpJid
                        removed = burnRequestedFromSyncMessage
                        sendBurnStanza(build(), jid, grpJid)
                    }
                }
                if (grpJid != null) {
                    conversationService.deleteGroupConversation(jid)
                } else {
                    try {
                        conversationService.deleteConversation(jid)
                    } catch (e: ContactDoesNotExistException) {
                        Timber.e("Asked to burn a conversation for an unknown contact : $jid")
                    }
                }
            }
        } else {
            with(BurnExtension.Builder()) {
                burnType = "message"
                removed = burnRequestedFromSyncMessage

                val burn = this.build()
                sendBurnStanza(burn, jid, null)

                try {
                    conversationService.deleteConversation(jid)
                } catch (e: ContactDoesNotExistException) {
                    Timber.e("Asked to burn a conversation for an unknown contact : $jid")
                }
            }
        }
    }

    /**
     * pair is set only when an MPOP peer jid is given. After sending, every call record is
     * deleted, not only the ones for jid.
     */
    fun burnCallLogs(jid: String, mpop:String?) {
        val burn = with(BurnExtension.Builder()) {
            burnType = "call"
            mpop?.let { pair = it }
            this.build()
        }
        Timber.v("burn all logs $jid")
        sendBurnStanza(burn, jid, null)

        contactsRepository.dao.deleteAll()
        // request UI data update
        EventBus.getDefault().post(ClearAction())
    }

    /**
     * Unlike the group branch at 271, this is not gated on isMPopEnabled, so whatever jids the
     * service returns are used.
     */
    fun getMpopContacts(): ArrayList<String> {
        return mpopService.getJids()
    }

    fun sendBurnStanza(burn: BurnExtension, jid: String, grpJid: String?) {
        Timber.v("Sending burn to $jid")
        val message = Message(JidCreate.from(jid), Message.Type.chat)
        message.addExtension(burn)

        // The GroupExtension is added only for group burns, and the recipient uses it to tell
        // which group is affected.
        if (grpJid != null) {
            message.addExtension(GroupExtension(grpJid))
        }

        // send the message via the mailer
        val mailer = mailer
        // The size is the character length of the XML string, not its encoded byte count. A stanza
        // of exactly 1,500,000 characters is sent, while 1,500,001 takes the deletion path.
        val sizeInBytes = message.toXML().length.toLong()

        Timber.i("[MSG-TRACK][${message.stanzaId}] attempting to send smack message")
        Timber.v("Attempting to send stanza of size: $sizeInBytes bytes")
        if (sizeInBytes <= 1500000L) {
            Timber.d("Sending stanza of size: $sizeInBytes bytes")

            // When no stanzaSender is available, the burn is dropped after a log line. This method
            // neither retries nor stores it.
            if (SaltIMApplication.AppHelper.getInstance().stanzaSender != null) {
                Timber.i("[MSG-TRACK][${message.stanzaId}] sending via connection manager")
                SaltIMApplication.AppHelper.getInstance().stanzaSender!!.sendStanza(message)
            } else {
                Timber.i("[MSG-TRACK][${message.stanzaId}] connection manager not available to send smack message")
            }
        } else {
            Timber.i("[MSG-TRACK][${message.stanzaId}] message is too large. byteCount ($sizeInBytes) limit (1500000)")
            Timber.v("Stanza is too large, not sending. Deleting message from DB")

            Timber.i("[MSG-TRACK][${message.stanzaId}] Deleting from DB as it is too large.")

            // The lookup uses this stanza's id. If a stored row is found, every row sharing its
            // correlation_id is deleted. SyncMarker is posted whether or not a row was found.
            val messageRepository = mailer.messageRepository
            val storedMessage = messageRepository.findByPacketId(message.stanzaId)
            if (storedMessage != null) {
                messageRepository.deleteByCorrelationId(storedMessage.correlation_id)
            }

            // request data update
            EventBus.getDefault().post(MessageRequests.SyncMarker())
        }
    }
}
