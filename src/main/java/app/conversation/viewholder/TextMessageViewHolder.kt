/*
 * Binds a text message row, including how taps behave. After the base bind, a forwarded broadcast
 * is laid out as a title and an optional body. Any other message gets formatted, linkified text in
 * a colour that depends on its direction, unless an attachment id marks it as a deleted
 * attachment.
 */
package app.conversation.viewholder

import android.graphics.Typeface
import android.os.Trace
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Message2 as Message
import utils.MessageLayoutUtils
import app.attachments.TextUtilsService
import app.attachments2.MessageRepository
import app.messaging.MpopService
import coroutines.DefaultScope
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import preferences.PreferenceService
import time.TimeService
import app.text.TextFormatter as MessageTextFormatter

class TextMessageViewHolder(
    view: View,
    timeService: TimeService,
    activityIOScope: DefaultScope,
    preferenceService: PreferenceService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository
) : MessageViewHolder(
    view,
    timeService,
    activityIOScope,
    preferenceService,
    mpopService,
    textUtilsService,
    messageRepository,
    groupRepository,
    groupMemberRepository,
    contactRepository
) {
    /**
     * The main text view; broadcast messages hide it.
     */
    val messageBody: TextView = view.findViewById(R.id.message_body)
    val appContext: SaltIMApplication = SaltIMApplication.instance

    override fun bind(
        message: Message,
        showSenderName: Boolean,
        isMultiselect: Boolean,
        showTimestamp: Boolean,
        isSelected: Boolean,
        isFirstInRun: Boolean,
    ) {
        // bindBroadcastText reads the holder's message property rather than this parameter, so the
        // base bind runs first.
        super.bind(message, showSenderName, isMultiselect, showTimestamp, isSelected, isFirstInRun)
        if (message.isForwardedBroadcastMessage) {
            bindBroadcastText()
        } else {
            Trace.beginSection("TextMessageViewHolder.bind")
            messageBody.apply {
                // In multiselect, links are disabled and a tap toggles selection instead of
                // opening links or menus.
                if (isMultiselect) {
                    setLinksClickable(false)
                    autoLinkMask = 0
                    setOnClickListener(selectClickListener)
                    setOnLongClickListener(null)
                } else {
                    setLinksClickable(true)
                    autoLinkMask = Linkify.ALL
                    setOnClickListener(clickListener)
                    setOnLongClickListener(longClickListener)
                }

                var body = message.body
                text = MessageTextFormatter.format(body)
                // LinkMovementMethod is what makes link spans respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
                textSize = this@TextMessageViewHolder.textSize
                // A non-forwarded, non-broadcast message with an attachment id replaces the
                // formatted body with a bold-italic deleted notice.
                if (message.attachment_id != null &&
                    !MessageLayoutUtils.isForwarded(message) &&
                    !MessageLayoutUtils.isBroadcast(message)
                ) {
                    text = appContext.getString(R.string.attachment_has_been_deleted)
                    setTextColor(appContext.getColor(R.color.mainText60))
                    setTypeface(null, Typeface.BOLD_ITALIC)
                } else {
                    if (message.outgoing) {
                        setTextColor(appContext.getColor(R.color.secondaryLight))
                    } else {
                        setTextColor(appContext.getColor(R.color.mainText))
                    }
                    // The typeface is set on every bind because a recycled view may still carry
                    // BOLD_ITALIC from a deleted-attachment row.
                    setTypeface(null, Typeface.NORMAL)
                }
            }
            Trace.endSection()
        }
    }

    override fun bindBroadcastText() {
        if (message.isForwardedBroadcastMessage) {
            // Splits at the first blank line only. For example, "Title\n\nBody\n\nMore" gives
            // "Title" and "Body\n\nMore".
            val split = message.body.split("\n\n", limit = 2)
            if (split.size == 1) broadcastBody.visibility = View.GONE
            if (split.size == 2) {
                broadcastBody.apply {
                    text = split[1]
                    // A body of "Title\n\n" gives an empty second part, and the broadcast body
                    // keeps whatever visibility it had before.
                    if (text.isNotEmpty()) {
                        textSize = this@TextMessageViewHolder.textSize
                        visibility = View.VISIBLE
                    }
                }
            } else if (message.outgoing) {
                // Add 10dp bottom padding when there is no text below the title
                val resources = SaltIMApplication.instance.applicationContext.resources
                // Converts 10dp to pixels. At density 2.0 this gives 20.
                val padding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    resources.displayMetrics
                ).toInt()
                broadcastTitle.setPadding(0, 0, 0, padding)
            }
            broadcastTitle.apply {
                text = split[0]
                textSize = this@TextMessageViewHolder.textSize
                visibility = View.VISIBLE
            }
            // The broadcast title and body take the place of the normal message body.
            messageBody.visibility = View.GONE
        }
    }
}
