/*
 * Turns incoming XMPP messages that carry a count extension into notice entries, so that a
 * recording, screenshot or forward event shows up as localized text in a conversation. process
 * reads the extension's label and hands the message to one of three suspend handlers through
 * asyncWithStart on appIOScope. Each handler first checks for the "groupchat" extension in the
 * "urn:xmpp:saltspace" namespace. Group events find the group by the local part of its groupId and
 * post the notice against that group. One-to-one events check whether the sender is one of
 * mpopService's own JIDs and, if not, look the sender up as a contact.
 */
package app.xmpp.handlers

import app.compose.state.ConferenceStateHolder
import app.messaging.MpopService
import app.attachments2.MessageRepository
import app.util.CoroutineUtils.asyncWithStart
import app.xmpp.utils.MessageUtils
import repositories.ContactRepository
import repositories.GroupMemberRepository
import resources.ResourceService
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Group2
import coroutines.MainScope
import org.jivesoftware.smack.packet.Message
import timber.log.Timber

class IncomingGroupUpdateHandler(
    val appIOScope: MainScope,
    private val groupRepository:  ConferenceStateHolder,
    private val contactRepository: ContactRepository,
    private val resourceService: ResourceService,
    private val mpopService: MpopService,
    private val memberRepository: GroupMemberRepository,
    private val messageSender: MessageRepository) {

    /**
     * Posts a "recording" notice. In the group branch the sender's name comes from messageSender's
     * own contactRepository, not from this class's contactRepository, and falls back to the raw
     * sender JID.
     */
    private suspend fun handleRecording(message: Message) {
        if (message.hasExtension("groupchat", "urn:xmpp:saltspace"))
        {
            val groupExtension = MessageUtils.getGroupExtension(message) ?: return
            // extractLocalPart returns null only for a null groupId, so an empty or literal "null"
            // groupId still goes on to a group lookup.
            val canonicalJid = extractLocalPart(groupExtension.groupId) ?: return

            // Get the group
            val group = groupRepository.state.getGroup(canonicalJid) ?: return

            val senderJid = MessageUtils.getSenderJid(message)
            val senderContact = messageSender.contactRepository.getContact(senderJid)
            // let runs on the nullable name, so a missing contact and an empty name both fall back
            // to senderJid.
            val senderName = senderContact?.name.let {
                if (it.isNullOrEmpty()) senderJid else it
            }

            // The group was already resolved, but without a sender JID no notice is posted.
            if (senderJid != null) {
                messageSender.postNotice(group,
                    SaltIMApplication.getContext().getString(R.string.icn_recording, senderName),
                    senderJid)
            }
        } else {

            // The event came from one of our own JIDs, so the target conversation is taken from
            // the forwarded extension's senderJid and the label uses the literal "You".
            if (mpopService.isMPopEnabled() && mpopService.jids.contains(
                    MessageUtils.getSenderJid(
                        message
                    )
                )
            ) {
                val senderJid = MessageUtils.getForwardedExtension(message)?.senderJid
                val senderExtension = senderJid ?: return

                val label = SaltIMApplication.getContext().getString(R.string.icn_recording, "You")
                messageSender.postNotice(null, label, senderExtension)

                return

            } else {
                val senderJid = MessageUtils.getSenderJid(message)
                val senderContact = contactRepository.getContact(senderJid)

                // When the name is null or empty, the contact's JID is used as the label instead.
                val senderContactName = senderContact?.name.let {
                    if (it.isNullOrEmpty()) senderContact?.jid else it
                }

                // Unknown senders produce no notice at all.
                if (null != senderContact) {
                    var label = senderContactName

                    // If the resolved label equals our own XMPP address, the localized "you"
                    // string replaces it before it is formatted into the recording text.
                    if (label == SaltIMApplication.AppHelper.getXmppAddress()) {
                        label = SaltIMApplication.getContext().getString(R.string.you)
                    }

                    label = SaltIMApplication.getContext().getString(R.string.icn_recording, label)

                    messageSender.postNotice(null, label, senderContact.jid)
                }
            }
        }
    }

    /**
     * Keeps the text before the first "@", so "a@b@c" becomes "a" and a value with no "@" is
     * returned unchanged. Null, empty and the literal "null" are returned as they are.
     */
    private fun extractLocalPart(groupJid: String?): String? {
        if (groupJid.isNullOrEmpty() || groupJid == "null") return groupJid
        if (groupJid.contains("@")) {
            return groupJid.substring(0, groupJid.indexOf("@"))
        }
        return groupJid
    }

    private suspend fun handleScreenshot(message: Message) {
        val countExtension = MessageUtils.getCountExtension(message)

        if (message.hasExtension("groupchat", "urn:xmpp:saltspace")) {
            val groupExtension = MessageUtils.getGroupExtension(message) ?: return
            val canonicalJid =extractLocalPart(
                groupExtension.groupId) ?: return

            val group = groupRepository.state.getGroup(canonicalJid) ?: return

            // Find the other party
            val senderJid = MessageUtils.getSenderJid(message)
            // Unlike the recording path, the group name here goes through resolveSenderName, so
            // group member display names take priority.
            val senderName = resolveSenderName(group, senderJid)

            if (senderJid != null) {
                var label = SaltIMApplication.getContext().getString(R.string.icn_screenshot_other_user, senderName)

                messageSender.postNotice(group, label, senderJid)
            }
        } else {

            // Our own JID sent this event: the forwarded extension names the conversation, and the
            // fixed "screenshot by you" string is used.
            if (mpopService.isMPopEnabled() && mpopService.jids.contains(
                    MessageUtils.getSenderJid(
                        message
                    )
                )
            ) {
                val senderJid = MessageUtils.getForwardedExtension(message)?.senderJid
                val senderJidCopy = senderJid ?: return

                val label = SaltIMApplication.getContext().getString(R.string.icn_screenshot_you)
                messageSender.postNotice(null, label, senderJidCopy)
            } else {
                val senderJid = MessageUtils.getSenderJid(message)
                val senderContact = contactRepository.getContact(senderJid)

                val senderName = senderContact?.name.let {
                    if (it.isNullOrEmpty()) senderContact?.jid else it
                }

                if (null != senderContact) {
                    // The self check compares the display name (or the JID fallback) with our XMPP
                    // address and picks the "you" wording on a match.
                    if (senderName == SaltIMApplication.AppHelper.getXmppAddress()) {
                        val label = SaltIMApplication.getContext().getString(R.string.icn_screenshot_you)
                        messageSender.postNotice(null, label, senderContact.jid)
                    } else {
                        val label = SaltIMApplication.getContext().getString(
                            R.string.icn_screenshot_other_user, senderName)
                        messageSender.postNotice(null, label, senderContact.jid)
                    }
                }
            }
        }
    }

    /**
     * Tries sources in a fixed order and stops at the first hit: the group member's displayName
     * for this group, then a non-empty address-book name, then the localized "you" if senderJid is
     * one of mpopService's JIDs. Otherwise it returns the localized "unknown".
     */
    fun resolveSenderName(group: Group2, senderJid: String?): String
    {
        var label = SaltIMApplication.getContext().getString(R.string.unknown)

        // First check group users
        val member = memberRepository.findMember(group.jid, senderJid)

        if (member != null) {
            label = member.displayName

            return label
        }

        // Now check our address book
        val senderContact = contactRepository.getContact(senderJid)
        val senderName = senderContact?.name

        if (!senderName.isNullOrEmpty()) {
            return senderName
        }

        // Check multiple personalities
        if (mpopService.jids.contains(senderJid))
        {
            label = SaltIMApplication.getContext().getString(R.string.you)

            return label
        }

        return label
    }

    /**
     * Posts a "forwarded" notice, with plural wording when the count extension reports more than
     * one message. The mpop branch formats through the application context, while the other
     * branches use resourceService.
     */
    private suspend fun handleForward(message: Message) {

        // Check if it's a forward
        var count = 1
        // count starts at 1, so a missing extension, a null count or a failed conversion all
        // produce the single-message wording.
        try {
            val countExtension =
                MessageUtils.getCountExtension(message) ?: null
            if (null != countExtension && null != countExtension.count) {
                // If toInt throws, the catch below logs the failure and count stays at 1.
                count = countExtension.count.toInt()
            }
        } catch (e: Exception) {
            Timber.i("Failed to parse forward count")
        }

        if (!message.hasExtension(
                "groupchat",
                "urn:xmpp:saltspace"
            )
        ) {
            // this is where forwarded notifictions end up
            // if SELF, for groups show 'you forwarded'; 'user x forwarded'
            // if NOT SELF, show 'you forwarded' or 'user x forwarded'
            if (mpopService.isMPopEnabled && mpopService.jids.contains(
                    MessageUtils.getSenderJid(
                        message
                    )
                )
            ) {
                val forwardExtension = MessageUtils.getForwardedExtension(message) ?: null

                // The "You" label is built before the forwarded extension is checked. It is only
                // used if that extension and its senderJid are present.
                var label = SaltIMApplication.getContext().getString(R.string.user_forwarded_message, "You")

                // Only counts above 1 switch to the plural string. For example, 3 gives the
                // "multiple messages" text with "3", while 0 or a negative count keeps the
                // singular text.
                if (count>1) {
                    label = SaltIMApplication.getContext().getString(
                        R.string.user_forwarded_multiple_messages, "You", count.toString()
                    )
                }

                // With no forwarded extension, or no senderJid in it, nothing is posted.
                if (forwardExtension != null) {
                    val senderJid = forwardExtension.senderJid ?: return
                    messageSender.postNotice(null, label, senderJid)
                }
            } else {
                val senderJid = MessageUtils.getSenderJid(message)
                val senderContact = contactRepository.getContact(senderJid)

                if (null != senderContact) {
                    // The contact's name is passed as stored, with no fallback to the JID like the
                    // recording and screenshot paths have. The count is passed as an Int here, but
                    // as a String in the mpop branch.
                    var label = resourceService.getString(R.string.user_forwarded_message, senderContact.name)

                    if (count>1) {
                        label = resourceService.getString(
                            R.string.user_forwarded_multiple_messages,
                            senderContact.name,
                            count)
                    }

                    // The notice goes to the sender's own conversation, keyed by the sender JID
                    // rather than by the contact's jid field.
                    messageSender.postNotice(null, label, senderJid)
                }
            }
        } else {
            // Handle forwarded message in group conversation
            val groupExtension = MessageUtils.getGroupExtension(message) ?: return
            // Like the recording and screenshot paths, this looks the group up by the groupId
            // with the part after "@" stripped. If no group is found, no notice is
            // posted.
            val admitted = extractLocalPart(groupExtension.groupId)?.let { groupRepository.state.getGroup(it) }
            if (null != admitted) {
                // Parse name
                val senderJid = MessageUtils.getSenderJid(message)
                // The sender JID may be null here. resolveSenderName then falls through to the
                // "unknown" label unless one of its lookups matches null.
                val senderName = resolveSenderName(admitted, senderJid)

                var label = resourceService.getString(R.string.user_forwarded_message, senderName)

                if (count>1) {
                    label = resourceService.getString(
                        R.string.user_forwarded_multiple_messages,
                        senderName,
                        count)
                }

                // Unlike the recording and screenshot group paths, this posts even when the sender
                // JID is null.
                messageSender.postNotice(admitted, label, MessageUtils.getSenderJid(message))
            }
        }
    }

    /**
     * Routes on the count extension's label. A missing extension, a null label, or any label other
     * than "recording", "screenshot" or "forward" is ignored. The work is passed to asyncWithStart
     * with appIOScope, so process itself does not suspend.
     */
    fun process(stanza: Message) {

        // Parse the count extension to determine what we have to display
        val countExtension =  MessageUtils.getCountExtension(stanza)
        val label = countExtension?.label

        if (null != label) {
            when (label) {
                "recording" -> asyncWithStart(appIOScope) {
                    handleRecording(stanza)
                }
                "screenshot" -> asyncWithStart(appIOScope) {
                    handleScreenshot(stanza)
                }
                "forward" -> asyncWithStart(appIOScope) {
                    handleForward(stanza)
                }
            }
        }
    }
}
