/*
 * Binds one chat message to a RecyclerView row. It draws the bubble background and grouping
 * margins, the sender name, forwarded, critical and broadcast markers, and an unread or date
 * header. It also builds the reply preview, the delivery status ticks and text, and the burn
 * countdown. bind drives the whole row and calls updateBurnLayout and updateMessageStatus, which
 * in turn reach updateBurnProgress and the companion updateStatus. The message field is shared
 * state: background coroutines compare it by identity before touching views, so a holder that has
 * been recycled for another message drops stale results.
 */
package app.conversation.viewholder

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.util.Linkify
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2

import coroutines.DefaultScope

import com.cascade.secure.databinding.ReplyPreviewBinding
import com.cascade.secure.databinding.UnavailablePreviewBinding

import extensions.hide
import ab.setViewVisibilityF
import extensions.show
import ae.getMessageFromAttachment
import app.attachments.TextUtilsService
import app.attachments2.MessageRepository
import app.messaging.MpopService
import app.audio2.LocaleUtils
import app.audio2.MessageStyle
import app.dimens.pxToSp
import app.conversation.listeners.ActionClickListener3
import app.text.TextFormatter
import listeners.ConversationListener
import config.PortalConfig
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import preferences.PreferenceService
import time.TimeService

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Subclasses change the look through the open members (icons, bubble background, selection
 * foreground, listeners), while bind stays the single entry point that wires the row for a
 * message.
 */
open class MessageViewHolder(
    view: View,
    open val timeService: TimeService,
    open val activityIOScope: DefaultScope,
    open val preferenceService: PreferenceService,
    open val mpopService: MpopService,
    open val textUtilsService: TextUtilsService,
    open val messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    open val groupMemberRepository: GroupMemberRepository,
    open val contactRepository: ContactRepository,
) : RecyclerView.ViewHolder(view) {
    /**
     * These drawables back the default readIcon, deliveredIcon and sentIcon getters. Subclasses
     * override those getters rather than these fields to show different ticks.
     */
    private val readTickIcon = R.drawable.ic_read_tick_white
    private val deliveredTickIcon = R.drawable.ic_delivered_tick_white
    private val sentTickIcon = R.drawable.ic_sent_tick_white
    val rootView = view

    val bubbleLayout = view.findViewById<FrameLayout>(R.id.bubble)!!
    /**
     * The cast runs at construction, so the row must be inflated with a context that implements
     * ConversationListener, or a ClassCastException is thrown right away.
     */
    open val conversationListener: ConversationListener = view.context as ConversationListener
    /**
     * Uses a 24-hour clock in the device locale, so a message sent at 2:05 pm shows as 14:05.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val parentLayout = view.findViewById<ConstraintLayout>(R.id.parent_layout)
    val messageDetails = view.findViewById<LinearLayout>(R.id.message_details)!!
    private val unreadHeader = view.findViewById<TextView>(R.id.unread_header)
    private val unreadLayout = view.findViewById<FrameLayout>(R.id.unread_layout)
    protected val messageLayout = view.findViewById<ConstraintLayout>(R.id.message_layout)
    protected val replyPreviewContainer = view.findViewById<FrameLayout>(R.id.reply_preview_container)
    protected val statusTicks = view.findViewById<ImageView>(R.id.message_status_ticks)
    protected val statusText = view.findViewById<TextView>(R.id.message_status)
    protected val statusTime = view.findViewById<TextView>(R.id.message_status_time)
    val senderName = view.findViewById<TextView>(R.id.sender_name)
    val burnProgressBar = view.findViewById<CircleProgressbar>(R.id.progress_bar_burn)
    protected open val forwardAndSenderLayout = view.findViewById<LinearLayout>(R.id.forwardAndSender)
    protected val forwardedLayout = view.findViewById<LinearLayout>(R.id.forwardedLayout)
    val forwardedText: TextView = view.findViewById(R.id.forwardedTV)
    val broadcastTitle: TextView = view.findViewById(R.id.broadcast_title)
    val broadcastBody: TextView = view.findViewById(R.id.broadcast_body)
    protected val criticalLayout = view.findViewById<LinearLayout>(R.id.critical_layout)

    lateinit var message: Message2
    /**
     * The effective grouping after bind's overrides. updateMultiselectForeground reads it later to
     * pick the grouped or ungrouped foreground shape.
     */
    protected var grouped = false
    val clickListener = TimestampToggleClickListener(this)
    open val selectClickListener = ActionClickListener3(this, 1)
    protected open val longClickListener: View.OnLongClickListener = CopyLongClickListener(this, 0)

    /**
     * The placeholder Message2 lets the listeners and updateBurnLayout read message before the
     * first bind without a lateinit exception. Clearing the outline provider leaves the bubble
     * with no outline, so elevation changes cast no shadow.
     */
    init {
        message = Message2()
        bubbleLayout.outlineProvider = null
    }

    open fun bind(
        message: Message2,
        grouped: Boolean,
        selecting: Boolean,
        animate: Boolean,
        showUnread: Boolean,
        showDate: Boolean,
    ) {
        // In selection mode a tap toggles selection and long-press is turned off. Otherwise the
        // timestamp listener and the copy long-press are active.
        messageLayout.setOnClickListener(if (selecting) selectClickListener else clickListener)
        messageLayout.setOnLongClickListener(if (selecting) null else longClickListener)

        this.grouped = grouped
        // Replies and forwarded messages are never drawn as grouped. They keep the full bubble
        // shape and a visible header even when the caller asked for grouping.
        if(message.hasThreadId() || message.forwarded) {
            this.grouped = false
        }
        // This must be assigned before updateBurnLayout and updateMessageStatus run, because both
        // read this.message.
        this.message = message

        // Outgoing rows get their time text inside updateMessageStatus from composed_time.
        // Incoming rows build it here from sent_time.
        if (message.outgoing) {
            updateBurnLayout()
            updateMessageStatus(message)
            if (preferenceService.isShowMessageTimestampsEnabled()) {
                val layoutParams = messageDetails.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                messageDetails.layoutParams = layoutParams
            }
        } else {
            updateBurnLayout()
            updateMessageStatus(message)
            // Produces the edited label, two spaces, then the time (for example the label followed
            // by 09:30), or just the time when the message was not edited.
            statusTime.text =
                StringBuilder().apply {
                    append(if (message.edited) "${getString(R.string.edited)}  " else "")
                        .append(timeFormat.format(message.sent_time))
                }.toString()
            // For group messages the sender header is hidden for grouped follow-ups, but the
            // forward/sender row stays visible when the message is forwarded.
            if (message.group_jid != null) {
                senderName.visibility = if (this.grouped) View.GONE else View.VISIBLE
                forwardAndSenderLayout.visibility = if (this.grouped && !message.forwarded) View.GONE else View.VISIBLE
                // The name lookup hits the repository, so it runs on the activity IO scope and
                // only the view update hops to Main.
                activityIOScope.launch {
                    val name =
                        if (mpopService.isMPopEnabled()) {
                            Contact.getSenderName(itemView.context, messageRepository.getGroup(message.group_jid), message.handle)
                        } else {
                            Contact.getSenderName(itemView.context, messageRepository.getGroup(message.group_jid), message.related_jid)
                        }
                    withContext(Dispatchers.Main) {
                        // Identity comparison, not equality. If the holder was rebound while the
                        // lookup ran, the name belongs to an older message and is discarded.
                        if (this@MessageViewHolder.message === message) senderName.text = name
                    }
                }
            }
            if (preferenceService.isShowMessageTimestampsEnabled()) {
                val layoutParams = messageDetails.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                messageDetails.layoutParams = layoutParams
            }
        }

        // forwarded message

        if (message.forwarded) {
            // Forces the header row visible for incoming forwards even when the grouping rule
            // above hid it.
            if (message.isIncoming) {
                forwardAndSenderLayout.visibility = View.VISIBLE
            }
            forwardedLayout?.visibility = View.VISIBLE

        } else {
            forwardedLayout?.visibility = View.GONE
        }

        // critical message
        if (message.critical) {
            criticalLayout?.visibility = View.VISIBLE
        } else {
            criticalLayout?.visibility = View.GONE
        }

        // While selecting, links and the body's own long-press are switched off. Taps on the
        // broadcast body then go to the selection listener instead of opening links.
        if (message.isForwardedBroadcastMessage) {
            forwardedText.text =
                SaltIMApplication.instance.applicationContext.getString(R.string.forwarded_broadcast)
            if(selecting) {
                broadcastBody.linksClickable = false
                broadcastBody.autoLinkMask = 0
                broadcastBody.setOnClickListener(selectClickListener)
                broadcastBody.setOnLongClickListener(null)
            } else {
                broadcastBody.linksClickable = true
                broadcastBody.autoLinkMask = Linkify.ALL
                broadcastBody.setOnClickListener(clickListener)
                broadcastBody.setOnLongClickListener(longClickListener)
            }
        }

        // An unread marker takes priority over a date header, and it is shown only on incoming
        // messages. When neither applies the header is hidden.
        if (showUnread && !message.outgoing) {
            val unreadText = this.rootView.context.getString(R.string.unread_messages)
            unreadLayout?.visibility = View.VISIBLE
            unreadHeader?.text = unreadText
            unreadHeader?.textSize = textSize
        } else if (showDate) {
            val time = this.message.created_time.time
            val date = timeService.getDateString(time)
            unreadLayout?.visibility = View.VISIBLE
            unreadHeader?.text = date
            unreadHeader?.textSize = textSize
        } else {
            unreadLayout?.setViewVisibilityF(false)
        }

        updateBubbleBackground(this.grouped)

        // The row's parent may be the RecyclerView itself or a LinearLayout, depending on the
        // layout, so the matching LayoutParams type is used.
        val params = if (parentLayout.layoutParams is RecyclerView.LayoutParams) {
            parentLayout.layoutParams as RecyclerView.LayoutParams
        } else {
            parentLayout.layoutParams as LinearLayout.LayoutParams
        }

        // top margin is smaller when messages group together
        val bottomMargin = if (this.grouped) 2f else 15f
        // Converts dp to px. At densityDpi 480, 480/160 = 3, so an ungrouped row gets round(3*15)
        // = 45 px and a grouped row gets 6 px. The value is applied as the top margin.
        params.setMargins(
                0,
            Math.round(rootView.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * bottomMargin),
                0,
                0
        )
        parentLayout.layoutParams = params

        // Update selection state
        updateSelection(selecting, animate)

        // show message reply
        if (message.hasThreadId()) {

            // P2P replies find their parent by correlation id, and a lookup failure counts as not
            // found. Other chats take the first message sharing the thread id, or null when the
            // thread list is empty.
            val parentMessage = if(message.isP2PMessage) {
                try {
                    messageRepository.getMessageByCorrelationId(message.getThreadId())
                } catch (e: Exception) {
                    null
                }
            }else{
                with(messageRepository
                    .getAllMessagesByThreadId(message.getThreadId())) {
                        if(isNotEmpty()) first() else null
                    }
            }

            // Inflated without a parent so it can be placed into replyPreviewContainer below. The
            // body passes through getMessageFromAttachment, so attachments also get preview text.
            if (parentMessage != null) {
                val preview = ReplyPreviewBinding.inflate(
                    LayoutInflater.from(itemView.context),
                    null,
                    false
                )
                preview.msg = parentMessage
                val previewBody = getMessageFromAttachment(itemView.context, parentMessage)
                val span = textUtilsService.makeEmojiSmall(previewBody)
                preview.body.text = span
                if (parentMessage.outgoing) {
                    preview.setSenderName(getString(R.string.you))
                } else {
                    preview.setSenderName(getSenderName(parentMessage))
                }
                // Outgoing replies with file or audio attachments use the plain outgoing frame.
                // Any other outgoing attachment uses the attachment variant. Incoming replies
                // choose only by whether an attachment exists.
                val bubbleBG: Drawable? =
                    if (message.outgoing) {
                        if (message.attachment != null) {
                            val mime = message.attachment.mime
                            if (AttachmentUtils.isFile(mime)
                                || AttachmentUtils.isAudio(mime)
                            ) {
                                AppCompatResources.getDrawable(
                                    itemView.context, R.drawable.bg_reply_rounded_corners_outgoing
                                )
                            } else {
                                AppCompatResources.getDrawable(
                                    itemView.context,
                                    R.drawable.bg_reply_rounded_corners_outgoing_attachment
                                )
                            }
                        } else {
                            AppCompatResources.getDrawable(
                                itemView.context, R.drawable.bg_reply_rounded_corners_outgoing
                            )
                        }
                    } else {
                        if (message.attachment != null) {
                            AppCompatResources.getDrawable(
                                itemView.context,
                                R.drawable.bg_reply_rounded_corners_incoming_attachment
                            )
                        } else {
                            AppCompatResources.getDrawable(
                                itemView.context, R.drawable.bg_reply_rounded_corners_incoming
                            )
                        }
                    }

                preview.setPreviewBg(bubbleBG)
                preview.setPreviewNameColor(
                    if ("com.cascade.secure".equals("com.cascade.secure", ignoreCase = true)) {
                        if(message.outgoing) ContextCompat.getColor(itemView.context, R.color.positive_text) else ContextCompat.getColor(itemView.context, R.color.mainText)
                    } else {
                        ContextCompat.getColor(itemView.context, R.color.mainText)
                    }
                )
                val msgPreviewNameColor: Int
                if (parentMessage.outgoing) {
                    msgPreviewNameColor = if ("com.cascade.secure".equals("com.cascade.secure", ignoreCase = true)) {
                        ContextCompat.getColor(itemView.context, R.color.accent_new)
                    } else if (PortalConfig.getProfileName() == "ACP") {
                        ContextCompat.getColor(itemView.context, R.color.accent_acp)
                    } else if (PortalConfig.getProfileName() == "GLOBAL") {
                        ContextCompat.getColor(itemView.context, R.color.accent_global)
                    } else if (PortalConfig.getProfileName() == "ENVESTNET") {
                        ContextCompat.getColor(itemView.context, R.color.accent_envestnet)
                    } else if (PortalConfig.getProfileName() == "WABASH") {
                        ContextCompat.getColor(itemView.context, R.color.accent_wabash)
                    } else {
                        ContextCompat.getColor(itemView.context, R.color.accent)
                    }
                } else {
                    // When an incoming parent is quoted in a P2P chat, the colour comes from the
                    // portal profile name, with a default for unknown profiles. Otherwise
                    // MessageStyle picks the colour for the parent message.
                    msgPreviewNameColor = if (parentMessage.isIncoming && message.isP2PMessage) {
                        if (PortalConfig.getProfileName() == "GLOBAL") {
                            ContextCompat.getColor(itemView.context, R.color.accent_global_dark)
                        } else if (PortalConfig.getProfileName() == "ENVESTNET") {
                            ContextCompat.getColor(itemView.context, R.color.accent_envestnet_dark)
                        } else if (PortalConfig.getProfileName() == "WABASH") {
                            ContextCompat.getColor(itemView.context, R.color.accent_wabash_dark)
                        } else if (PortalConfig.getProfileName() == "ACP") {
                            ContextCompat.getColor(itemView.context, R.color.accent_p2p_alias_text_color)
                        } else {
                            ContextCompat.getColor(itemView.context, R.color.accent_new)
                        }
                    } else {
                        MessageStyle.MessageStyleHelper.getMessageColor(parentMessage)
                    }
                }

                preview.setPreviewMessageColor(msgPreviewNameColor)

                preview.setPreviewMessageSize(MessageStyle.MessageStyleHelper.getTextSize())

                preview.setPreviewMessageFrom(false)

                val haveAttachment = parentMessage.attachment != null
                preview.setPreviewHasImage(haveAttachment)

                // A parent body containing the substring maps?q= is treated as a shared location,
                // and the preview gets a location icon when there is no attachment.
                var hasLocation = false
                val body1 = parentMessage.body
                if (body1 != null && body1.isNotEmpty()) {
                    if (body1.contains("maps?q=")) {
                        hasLocation = true
                    }
                }

                preview.setPreviewImageLocation(hasLocation)

                if (haveAttachment) {
                    // The icon depends on both the direction of the reply and the parent
                    // attachment's mime type.
                    val replyIcon = AttachmentUtils.getReplyIcon(
                        message.outgoing,
                        parentMessage.attachment.mime
                    )

                    var bg =
                        AppCompatResources.getDrawable(
                            itemView.context,
                            replyIcon
                        )

                    preview.setPreviewAttachment(bg)

                    if(AttachmentUtils.isPDF(parentMessage.attachment.mime)) {
                        // Glide.with refuses a destroyed Activity, so the PDF thumbnail is loaded
                        // only while the host is alive. Without thumbnail bytes the image view is
                        // hidden.
                        if(!(itemView.context as Activity).isDestroyed) {
                            val imageViewHolder = preview.imagePreview
                            val thumbnail: ByteArray? = parentMessage.attachment?.thumbnail_data

                            if (thumbnail != null) {
                                imageViewHolder.show()

                                Glide.with(itemView.context)
                                    .load(thumbnail)
                                    .into(imageViewHolder)
                            } else {
                                imageViewHolder.hide()
                            }
                        }
                    }
                } else if (hasLocation) {
                    val bg = AppCompatResources.getDrawable(
                        itemView.context, R.drawable.ic_location_black
                    )
                    preview.setPreviewAttachment(bg)
                }

                // Applies the binding values at once, so the preview is fully populated before it
                // is attached to the container.
                preview.executePendingBindings()

                // The container is cleared first because a recycled holder may still hold the
                // previous message's preview. A tap asks the listener to scroll to the message
                // being bound.
                replyPreviewContainer?.let {
                    it.removeAllViews()
                    it.addView(preview.root)
                    it.setViewVisibilityF(true)
                    it.setOnClickListener {
                        conversationListener.scrollToMessage(message)
                    }
                }

            } else {
                // An unavailable-message preview keeps the reply framing visible when the parent
                // is missing.
                Timber.w("Could not load parent message. It may have been burnt")

                // bind a preview for unavailable message
                val previewBinding = UnavailablePreviewBinding.inflate(
                    LayoutInflater.from(itemView.context),
                    null,
                    false
                )

                previewBinding.setPreviewMessageSize(MessageStyle.MessageStyleHelper.getTextSize())

                replyPreviewContainer?.let {
                    it.removeAllViews()
                    it.addView(previewBinding.root)
                    it.setViewVisibilityF(true)
                }
            }

        } else {
            // For non-replies, clearing and hiding the container stops a recycled holder from
            // showing an old preview.
            replyPreviewContainer?.let {
                it.removeAllViews()
                it.setViewVisibilityF(false)
            }
        }
    }

    /**
     * Splits the body at the first blank line into a title and a body. It uses the message set by
     * the last bind, so it must be called after bind.
     */
    open fun bindBroadcastText() {
        val msg = message.body
        // With limit 2, "Title\n\nLine1\n\nLine2" gives ["Title", "Line1\n\nLine2"]. A body with
        // no blank line gives a one-element list, and split never returns an empty list.
        val msgl: List<String> = msg.split("\n\n", limit = 2)
        if (msgl.size == 2) {
            broadcastBody.text = TextFormatter.format(msgl[1])

            // The body and title are shown only when their formatted text is non-empty. Views
            // hidden by an earlier binding stay hidden otherwise.
            if (broadcastBody.text.isNotEmpty()) {
                broadcastBody.let { textView ->
                    textView.textSize = textSize
                    textView.visibility = View.VISIBLE
                }
            }
            broadcastTitle.text = TextFormatter.format(msgl[0])

            if (broadcastTitle.text.isNotEmpty()) {
                broadcastTitle.let { textView ->
                    textView.text = TextFormatter.format(msgl[0])
                    textView.textSize = textSize
                    textView.visibility = View.VISIBLE
                }
            }
        } else if (msgl.size == 1) {
            // Title-only broadcasts hide the body and add 8dp of bottom padding under the title
            // instead.
            broadcastBody.text = ""
            broadcastBody.visibility = View.GONE
            broadcastTitle.text = TextFormatter.format(msgl[0])
            if (broadcastTitle.text.isNotEmpty()) {
                broadcastTitle.let { textView ->
                    textView.setPadding(
                        0, 0, 0,
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8f,
                            SaltIMApplication.instance.applicationContext.resources.displayMetrics
                        ).toInt()
                    )
                    textView.textSize = textSize
                    textView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * A non-null message replaces the stored one, so callers can refresh status for a newer copy.
     * A null argument keeps the stored message but then stops after the burn layout refresh.
     */
    fun updateMessageStatus(message: Message2?) {
        message?.let {
            this.message = message
        }

        updateBurnLayout()

        // Incoming messages and null return here, so the status ticks and the composed-time text
        // below apply only to outgoing rows.
        if (message == null || message.outgoing != true) return

        if (message.isP2PMessage) {

            // With read receipts hidden, a P2P message can show delivered, sent or queued but
            // never read. A queued message uses resource 0, which clears the tick image.
            val hideRead = preferenceService.hideReadDeliveryReceipts

            val statusPair: Pair<Int, Int> =
                if (hideRead) {
                    // These counts query the repository synchronously on the calling thread,
                    // checked against every related_jid in contactList.
                    if (messageRepository.getDeliveredCount(
                            message.correlation_id,
                            contactList
                        ) > 0
                    ) {
                        Pair(deliveredIcon, R.string.msg_status_delivered)
                    } else {
                        if (message.isSent) {
                            Pair(sentIcon, R.string.msg_status_sent)
                        } else {
                            Pair(0, R.string.msg_status_queued)
                        }
                    }
                } else {
                    if (messageRepository.getReadCount(
                            message.correlation_id,
                            contactList
                        ) > 0
                    ) {
                        Pair(readIcon, R.string.msg_status_read)
                    } else if (messageRepository.getDeliveredCount(
                            message.correlation_id,
                            contactList
                        ) > 0
                    ) {
                        Pair(deliveredIcon, R.string.msg_status_delivered)
                    } else if (message.isSent) {
                        Pair(sentIcon, R.string.msg_status_sent)
                    } else {
                        Pair(0, R.string.msg_status_queued)
                    }
                }
            statusTicks.setImageResource(statusPair.first)
            statusText.text = this.rootView.context.getString(statusPair.second)

        } else if (message.correlation_id != null) {
            val group_jid = message.correlation_id
            var readCount = 0L
            var deliveredCount = 0L
            var sentCount = 0L

            // With MPOP enabled, per-recipient read, delivered and sent counts are fetched, and
            // the total is the size of contactList.
            if (mpopService.isMPopEnabled()) {
                GlobalScope.launch(Dispatchers.IO) {
                    val totalDestinations = contactList

                    readCount = messageRepository.getReadCount(group_jid, totalDestinations)
                    deliveredCount = messageRepository.getDeliveredCount(group_jid, totalDestinations)
                    sentCount = messageRepository.getSentCount(group_jid, totalDestinations)

                    withContext(Dispatchers.Main) {
                        if (this@MessageViewHolder.message === message) updateStatus(this@MessageViewHolder, readCount, deliveredCount, sentCount, totalDestinations.size.toLong())
                    }

                }
            } else {
                // Without MPOP, one feedback record decides the counts, so each count is 0 or 1
                // while the total is still the contact list size.
                GlobalScope.launch(Dispatchers.IO) {
                    val totalDestinations = contactList

                    val messageFeedback = messageRepository
                        .getMessageFeedback(
                            group_jid,
                            message.outgoing
                        )

                    withContext(Dispatchers.Main) {

                        if(messageFeedback?.isRead == true){
                            readCount = 1L
                        }
                        if(messageFeedback?.delivered_time != null){
                            deliveredCount = 1L
                        }
                        if(messageFeedback?.isSent == true){
                            sentCount = 1L
                        }

                        if (this@MessageViewHolder.message === message) updateStatus(this@MessageViewHolder, readCount, deliveredCount, sentCount, totalDestinations.size.toLong())

                    }

                }
            }
        }

        // Outgoing rows show the edited label, if any, plus the composed time. A null
        // composed_time leaves the previous text in place.
        val composed_time = message.composed_time
        if (composed_time != null) {
            val editedText = if (message.edited) "${getString(R.string.edited)}  " else ""
            statusTime.text = StringBuilder().apply {
                append(editedText).append(timeFormat.format(composed_time))
            }.toString()
        }
    }

     /**
      * Fills the burn ring with the share of burn_delay (in seconds) that has passed since the
      * message was read. For example, read 15 s ago with a 60 s delay gives 15000 / 60000 * 100 =
      * 25%.
      */
     fun updateBurnProgress() {
        if (burnProgressBar != null) {
            if (burnProgressBar.visibility == View.VISIBLE) {
                var deltaTime = 0L
                val msg: Message2 = message

                // For group messages the timer counts from the first recorded read, once at least
                // one read exists. Unread messages keep a delta of 0, so the ring stays empty.
                if (msg.isGroupMessage) {
                    val messageCount = messageRepository.getReadMessageCount(msg.correlation_id)

                    if (messageCount >= 1) {
                        val now = System.currentTimeMillis()
                        val messageRead = messageRepository.
                        getMessageFirstReadBy(
                            msg,
                            true
                        )

                        deltaTime = now - messageRead.read_time.time
                    }
                } else {
                    if (msg.isRead) {
                        deltaTime = System.currentTimeMillis() - msg.read_time.time
                    }
                }

                val winddownPercentage = (deltaTime.toDouble() / message.burn_delay!!.times(1000) * 100).toFloat()
                burnProgressBar.setProgress(winddownPercentage)
            }
        }
    }


    /**
     * Built fresh on every access from the related_jid of all messages sharing this correlation
     * id, with null ids dropped. Each read is a repository query.
     */
    val contactList: ArrayList<String>
        get() = ArrayList(messageRepository.getMessagesByCorrelationId(message.correlation_id).mapNotNull { it.related_jid })

    /**
     * Overridable so subclasses can show different tick artwork. The companion updateStatus uses
     * fixed drawables instead.
     */
    protected open val readIcon: Int
        protected get() = readTickIcon

    protected open val deliveredIcon: Int
        protected get() = deliveredTickIcon

    protected open val sentIcon: Int
        protected get() = sentTickIcon

    /**
     * The click handler is installed at most once per holder, for outgoing messages or incoming
     * P2P ones. It reads the adapter position when tapped, so it stays correct after rebinding.
     */
    protected fun updateBurnLayout() {
        var burnLayout = rootView.findViewById<FrameLayout>(R.id.burn_layout)

        if (!burnLayout.hasOnClickListeners()) {
            val msg: Message2 = message

            if (msg.outgoing || (msg.isP2PMessage && msg.isIncoming)) {
                burnLayout.setOnClickListener { v ->
                    conversationListener.onItemClick(bindingAdapterPosition, v)
                }
            }
        }

        // The burn ring is visible only for messages with a burn delay. Its progress is computed
        // only once the message has been read.
        if (!message.hasBurnDelay()) {
            burnLayout.visibility = View.GONE
        } else {
            burnLayout.visibility = View.VISIBLE

            val msg: Message2 = message

            // A group message with at least one read from its contact list updates progress and
            // returns. The P2P check below then covers one-to-one messages read by the recipient.
            if (msg.isGroupMessage) {
                val messageCount = messageRepository.getReadCount(
                    msg.correlation_id,
                    contactList
                )

                if (messageCount >= 1) {
                    updateBurnProgress()
                    return
                }
            }
            if (msg.isP2PMessage && msg.isRead) {
                updateBurnProgress()
            }
        }
    }

    /**
     * MessageStyle reports pixels, while the TextView.textSize setter takes sp, so the value is
     * converted here.
     */
    protected val textSize: Float
        get() = pxToSp(MessageStyle.MessageStyleHelper.getTextSize())

    /**
     * Picks one of four shapes per direction, from grouped or not and RTL or LTR. The grouped
     * shape is used for follow-ups in a run of messages.
     */
    protected open fun updateBubbleBackground(grouped: Boolean) {
        if (message.outgoing) {
            bubbleLayout.background =
                AppCompatResources.getDrawable(
                    itemView.context, if (grouped) {
                        if (LocaleUtils.isRtl) R.drawable.bg_out_msg_grouped_rtl
                        else R.drawable.bg_out_msg_grouped
                    } else {
                        if (LocaleUtils.isRtl) R.drawable.bg_out_msg_rtl
                        else R.drawable.bg_out_msg
                    }
                )
        } else {
            bubbleLayout.background =
                AppCompatResources.getDrawable(
                    itemView.context, if (grouped) {
                        if (LocaleUtils.isRtl) R.drawable.bg_inc_msg_grouped_rtl
                        else R.drawable.bg_inc_msg_grouped
                    } else {
                        if (LocaleUtils.isRtl) R.drawable.bg_inc_msg_rtl
                        else R.drawable.bg_inc_msg
                    }
                )
        }
    }

    /**
     * Selecting highlights the bubble with a multiselect foreground and, if animate is set, raises
     * it. Deselecting removes the foregrounds and drops the elevation back to 0.
     */
    protected fun updateSelection(
        selected: Boolean, animate: Boolean
    ) {
        if (selected) {
            messageLayout.setOnClickListener(selectClickListener)
            updateMultiselectForeground()
            if (animate) {
                // Raises the bubble by 5dp with a bounce over 300 ms; at a density of 3 that is 15
                // px. The foreground is then cleared, so the raised bubble shows no overlay.
                if (bubbleLayout.z != 5F) {
                    bubbleLayout.animate()
                        .setDuration(300)
                        .setInterpolator(BounceInterpolator())
                        .translationZ(
                            Math.round(rootView.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * 5F)
                                .toFloat()
                        )
                        .start()
                    bubbleLayout.foreground = null
                }

            } else {
                // Without animation, any leftover elevation is lowered to 0 and the selection
                // foreground is set again.
                if (bubbleLayout.z != 0F) {
                    bubbleLayout.animate().setDuration(300).setInterpolator(BounceInterpolator())
                        .translationZ(
                            Math.round(rootView.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * 0F)
                                .toFloat()
                        )
                        .start()
                    updateMultiselectForeground()
                }
            }
        } else {
            // Restores the normal tap listener and clears the foreground on the unread header as
            // well as the bubble.
            messageLayout.setOnClickListener(clickListener)
            if (unreadLayout?.visibility == View.VISIBLE) {
                unreadLayout?.foreground = null
            }
            bubbleLayout.foreground = null

            if (bubbleLayout.z != 0.0f) {
                bubbleLayout.animate()
                    .setDuration(300)
                    .setInterpolator(BounceInterpolator())
                    .translationZ(
                        Math.round(
                            rootView.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * 0F
                        ).toFloat()
                    )
                    .start()
            }

        }

    }

    /**
     * Chooses the selection overlay to match the bubble shape from updateBubbleBackground. It also
     * marks a visible unread header as selected.
     */
    protected open fun updateMultiselectForeground() {
        if (message.outgoing) {
            bubbleLayout.foreground = AppCompatResources.getDrawable(
                rootView.context, if (grouped) {
                    if (LocaleUtils.isRtl) R.drawable.bg_out_msg_grouped_rtl_mutliselect
                    else R.drawable.bg_out_msg_grouped_multiselect
                } else {
                    if (LocaleUtils.isRtl)R.drawable.bg_out_msg_rtl_multiselect
                    else R.drawable.bg_out_msg_multiselect
                }
            )
        } else {
            bubbleLayout.foreground = AppCompatResources.getDrawable(
                rootView.context, if (grouped) {
                    if (LocaleUtils.isRtl)R.drawable.bg_inc_msg_grouped_rtl_multiselect
                    else R.drawable.bg_inc_msg_grouped_multiselect
                } else {
                    if (LocaleUtils.isRtl)R.drawable.bg_inc_msg_rtl_multiselect
                    else R.drawable.bg_inc_msg_multiselect
                }
            )
        }
        if (unreadLayout.visibility == View.VISIBLE) {
            unreadLayout.foreground =
                AppCompatResources.getDrawable(
                    unreadLayout.context, R.drawable.bg_unread_icn_multiselect
                )
        }

    }

    /**
     * Resolves the name synchronously through the repository on the calling thread. Under MPOP it
     * keys on handle; otherwise it keys on related_jid, the same rule bind uses.
     */
    fun getSenderName(message: Message2): String {
        return if (mpopService.isMPopEnabled()) {
            Contact.getSenderName(rootView.context, messageRepository.getGroup(message.group_jid), message.handle)
        } else {
            Contact.getSenderName(rootView.context, messageRepository.getGroup(message.group_jid), message.related_jid)
        }

    }

    /**
     * Resolves strings through the row's context, so they follow the current locale and
     * configuration.
     */
    protected fun getString(@StringRes stringRes: Int): String {
        return rootView.context.getString(stringRes)
    }

    companion object {

         /**
          * Passed to setImageResource as resource 0, which leaves the tick view with no image.
          */
         val NO_FLAGS = 0

        /**
         * Helper Method for updating the status icons of any MessageViewHolder
         */
        @JvmStatic
        fun updateStatus(
            viewHolder: MessageViewHolder,
            readCount: Long,
            deliveredCount: Long,
            sentCount: Long,
            totalDestinations: Long,
        ) {
            // Precedence is read, then delivered, then sent, then queued. For example, with 3
            // destinations and 2 sent, the text is the sent label plus (2/3), and the tick image
            // is left unchanged because not everyone has been sent to.
            val hasAtLeastOneSent = sentCount > 0
            val everyoneHasSent = sentCount == totalDestinations
            val statusTicks = viewHolder.statusTicks
            val statusSubtext = viewHolder.statusText

            // With no destinations, the counts have nothing to compare against, so the row shows
            // queued with no tick.
            if (totalDestinations == 0L) {
                statusSubtext.text = viewHolder.getString(R.string.msg_status_queued)
                statusTicks.setImageResource(NO_FLAGS)
                return
            }

            // The read state needs every destination to have read and read receipts not hidden.
            // Otherwise it falls through to the delivered check.
            if (
                totalDestinations == readCount &&
                !viewHolder.preferenceService.hideReadDeliveryReceipts
            ) {
                statusTicks.setImageResource(R.drawable.ic_read_tick_white)
                statusSubtext.text = "${viewHolder.getString(R.string.msg_status_read)} ($readCount/$totalDestinations)"
            } else if (totalDestinations == deliveredCount) {
                statusTicks.setImageResource(R.drawable.ic_delivered_tick_white)
                statusSubtext.text = "${viewHolder.getString(R.string.msg_status_delivered)} ($deliveredCount/$totalDestinations)"
            } else if (hasAtLeastOneSent) {
                if (everyoneHasSent) {
                    statusTicks.setImageResource(R.drawable.ic_sent_tick_white)
                }
                statusSubtext.text = "${viewHolder.getString(R.string.msg_status_sent)} ($sentCount/$totalDestinations)"
            } else {
                statusSubtext.text = viewHolder.getString(R.string.msg_status_queued)
                statusTicks.setImageResource(NO_FLAGS)
            }
        }
    }

}
