package utils

import android.content.Context
import android.text.format.DateUtils
import app.attachments.FileService
import app.messages.MessageInfo
import com.cascade.secure.R
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import repositories.GroupRepository

/**
 * What kind of message a row is, and how its details read.
 */
object MessageLayoutUtils {

    @JvmStatic
    fun hasAttachment(message: Message2): Boolean = message.attachment_id != null

    /** The attachment's file is on the device (received and downloaded, or sent from here). */
    @JvmStatic
    fun isDownloaded(message: Message2): Boolean = !message.attachment?.local_path.isNullOrEmpty()

    /** An image or video sent with text under it. */
    @JvmStatic
    fun hasCaption(message: Message2): Boolean = hasAttachment(message) && !message.body.isNullOrEmpty()

    @JvmStatic
    fun isForwarded(message: Message2): Boolean = message.forwarded

    /** A broadcast post forwarded into a conversation. */
    @JvmStatic
    fun isBroadcast(message: Message2): Boolean = message.isForwardedBroadcastMessage

    @JvmStatic
    fun isImageMessage(message: Message2): Boolean =
        hasAttachment(message) && FileService.isImageMime(message.attachment?.mime)

    /** A notice line in the conversation (a screenshot notice, a group event) rather than a chat message. */
    @JvmStatic
    fun isIcnMessage(message: Message2): Boolean = message.group_event

    /** The burn delay as the details show it: "Off", or the delay as minutes and seconds. */
    @JvmStatic
    fun formatBurnDelay(context: Context, message: Message2): String =
        if (message.hasBurnDelay()) DateUtils.formatElapsedTime(message.burn_delay!!.toLong())
        else context.getString(R.string.off)

    /** The receipt that one stored row of a message gives: its recipient and its times. */
    @JvmStatic
    fun toMessageInfo(message: Message2): MessageInfo {
        val jid = message.related_jid
        return MessageInfo(
            jid,
            Contact.findByAnyJid(AppDatabase.getContactDao(), jid),
            message.group_jid?.let { GroupRepository(AppDatabase.getGroupDao()).getGroup(it) },
            message.isIncoming,
            message.composed_time ?: message.created_time,
            message.sent_time,
            message.delivered_time,
            message.read_time,
        )
    }
}
