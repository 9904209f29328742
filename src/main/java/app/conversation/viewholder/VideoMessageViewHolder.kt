/*
 * Binds one video message row in a conversation list: a thumbnail, an optional caption or
 * forwarded-broadcast text, a play/download button, and a progress ring, with the button and ring
 * swapped by a ViewSwitcher. bind() sets up the caption, click listeners and button icon, then
 * registers the holder with the default EventBus. From then on the subscriber methods update the
 * same row on the main thread. Each of them except the cleanup handler first drops events whose
 * packet or correlation id differs from the bound message's. Bubble backgrounds and multiselect
 * foregrounds are picked from direction, caption, forwarded state, group sender and right-to-left
 * layout. The thumbnail comes from inline data through Glide, and a full thumbnail read off the
 * main thread replaces it.
 */
package app.conversation.viewholder

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import app.attachments.FileService
import app.attachments.TextUtilsService
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.makeramen.roundedimageview.RoundedImageView
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents.AttachmentUploaded
import com.fenvotor.saltim.attachments.AttachmentEvents.MediaChanged
import com.fenvotor.saltim.attachments.AttachmentEvents.MediaCleanup
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.ViewVideoActivity
import coroutines.DefaultScope
import calls.events.actions.ChatMessageInfo
import calls.events.actions.EmptyRequest
import calls.events.actions.MessageCorrelation
import calls.events.actions.PacketSentEvent
import calls.events.actions.TaggedRequest
import utils.MessageLayoutUtils.hasCaption
import extensions.hide
import utils.MessageLayoutUtils.isDownloaded
import extensions.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.conversation.listeners.DeleteAudioClickListener
import app.conversation.listeners.ToggleClickListener
import app.audio2.LocaleUtils.isRtl
import app.attachments2.MessageRepository
import app.messaging.MpopService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import app.system.SystemService
import time.TimeService
import app.text.TextFormatter
import app.text.TextFormatter as MessageTextFormatter

/**
 * Holds the base class's message field, which is reassigned on every bind and by the upload
 * handler, so every event check compares against whatever message the recycled holder currently
 * shows.
 */
class VideoMessageViewHolder(
    view: View,
    timeService: TimeService,
    systemService: SystemService,
    activityIOScope: DefaultScope,
    preferenceService: PreferenceService,
    private val fileService: FileService,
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
    override val deliveredIcon: Int
        get() = R.drawable.ic_delivered

    override val readIcon: Int
        get() = R.drawable.ic_read

    override val sentIcon: Int
        get() = R.drawable.ic_sent
    /**
     * Child 0 of userControls holds the play button and child 1 the progress ring, as the event
     * handlers show when they pair child 0 with the play icon and child 1 with progress updates.
     */
    private val messageBody: TextView = view.findViewById(R.id.message_body)
    private val videoPreview: RoundedImageView = view.findViewById(R.id.message_video_preview)
    private val userControls: ViewSwitcher = view.findViewById(R.id.user_controls)
    private val playButton: ImageButton = view.findViewById(R.id.play_button)
    private val uploadDownloadProgress: CircleProgressbar = view.findViewById(R.id.upload_download_progress)
    private val unreadLayout: FrameLayout = view.findViewById(R.id.unread_layout)
    private val toggleClickListener: ToggleClickListener = ToggleClickListener(this, 1)
    private val deleteAudioClickListener: DeleteAudioClickListener = DeleteAudioClickListener(this, 1)
    private val openFileClickListener: OpenFileClickListener = OpenFileClickListener(view, this)
    private val copyLongClickListener: CopyLongClickListener = CopyLongClickListener(this, 0)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadAttachmentComplete(event: ChatMessageInfo) {
        // Filtered by message: only the holder bound to this ChatMessageInfo switches back to the
        // first control view one second later. This is in addition to the filtered onEvent
        // handler for the same event type.
        if (event.recordId != message.correlation_id) {
            return
        }
        // The switch back to the play button runs 1000 ms after the event and does not check the
        // message id again when it fires.
        itemView.postDelayed({ userControls.displayedChild = 0 }, 1000)
    }

    override fun bind(
        message: Message2, selected: Boolean, showSelectBtn: Boolean,
        hasBelow: Boolean, hasAbove: Boolean, showDate: Boolean
    ) {
        super.bind(message, selected, showSelectBtn, hasBelow, hasAbove, showDate)
        // showVideoPreview only loads when the view has no drawable, so clearing it here keeps a
        // recycled holder from keeping the previous message's thumbnail.
        videoPreview.setImageDrawable(null)
        showVideoPreview()
        if (hasCaption(this.message)) {
            // In select mode, links and auto-linking are off and taps go to the selection
            // listener, so tapping the caption toggles selection instead of opening a link.
            if (showSelectBtn) {
                messageBody.linksClickable = false
                messageBody.autoLinkMask = 0
                messageBody.setOnClickListener(selectClickListener)
                messageBody.setOnLongClickListener(null)
            } else {
                messageBody.linksClickable = true
                messageBody.autoLinkMask = Linkify.ALL
                messageBody.setOnClickListener(clickListener)
                messageBody.setOnLongClickListener(longClickListener)
            }
            messageBody.textSize = textSize
            messageBody.text = MessageTextFormatter.format(this.message.body)
            messageBody.setMovementMethod(LinkMovementMethod.getInstance())
            messageBody.show()
        } else {
            messageBody.hide()
        }
        // Runs after the caption setup because, for forwarded broadcasts, it hides messageBody and
        // shows the broadcast title and body instead.
        bindBroadcastText()
        updateClickListeners(showSelectBtn)
        if (!isDownloaded(message)) {
            playButton.setImageResource(R.drawable.ic_download)
        } else {
            playButton.setImageResource(R.drawable.ic_play_dark)
        }
        // EventBus throws if the same subscriber registers twice, and bind runs again each time
        // the holder is reused, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageCorrelation: MessageCorrelation) {
        if (messageCorrelation.msgCorrId != message.correlation_id) { // this is not the message that we are supposed to handle
            return
        }
        // The timestamp field is read as a percentage: 42 shows the ring at 42, while 100 or more
        // switches back to the play button with the play icon.
        val progress = messageCorrelation.timestamp
        if (progress >= 100) {
            userControls.displayedChild = 0
            playButton.setImageResource(R.drawable.ic_play_dark)
        } else {
            userControls.displayedChild = 1
            uploadDownloadProgress.setProgress(progress.toFloat())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(emptyRequest: EmptyRequest) {
        if (emptyRequest.packetId != message.packet_id) {
            return
        }
        // A matching empty request shows the progress side with its maximum set to 0.
        userControls.displayedChild = 1
        uploadDownloadProgress.setMaxProgress(0f)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMediaCleanup(event: MediaCleanup) {
        // Not filtered by message, so every registered holder restores its button and thumbnail on
        // any cleanup event.
        playButton.show()
        uploadDownloadProgress.hide()
        showVideoPreview()
    }

    override fun updateBubbleBackground(showGroupSender: Boolean) {
        if (message.outgoing) {
            // Caption, RTL and forwarded are tested in a fixed order. For example, an outgoing
            // message with no caption that is forwarded falls through to bg_out_msg_img_forwarded.
            bubbleLayout.background = AppCompatResources.getDrawable(
                rootView.context,
                if (hasCaption(message) && isRtl && message.forwarded) R.drawable.bg_out_msg_img_caption_forwarded_rtl else if (hasCaption(
                        message
                    ) && !isRtl && message.forwarded
                ) R.drawable.bg_out_msg_img_caption_forwarded else if (hasCaption(message) && isRtl && !message.forwarded) R.drawable.bg_out_msg_img_caption_rtl else if (hasCaption(
                        message
                    ) && !isRtl && !message.forwarded
                ) R.drawable.bg_out_msg_img_caption else if (message.forwarded) R.drawable.bg_out_msg_img_forwarded else R.drawable.bg_out_msg_img
            )
        } else {
            // Incoming rows treat any non-empty body as a caption. hasSender is true only for
            // group messages when showGroupSender is false, and a forwarded message gets the same
            // group-style bubble.
            val hasCaption = !message.body.isNullOrEmpty()
            val hasSender = message.group_jid != null && !showGroupSender
            bubbleLayout.background = AppCompatResources.getDrawable(
                rootView.context,
                if ((hasSender || message.forwarded) && hasCaption && isRtl) R.drawable.bg_inc_msg_img_group_caption_rtl else if ((hasSender || message.forwarded) && hasCaption && !isRtl) R.drawable.bg_inc_msg_img_group_caption else if (hasSender || message.forwarded) R.drawable.bg_inc_msg_img_group else if (hasCaption && isRtl) R.drawable.bg_inc_msg_img_caption_rtl else if (hasCaption) R.drawable.bg_inc_msg_img_caption else R.drawable.bg_inc_msg_img
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentUploaded) {
        if (event.message.packet_id != message.packet_id) {
            return
        }
        // Replaces the bound message with the uploaded copy, so later isDownloaded checks and
        // attachment url/key checks see the upload's data.
        message = event.message
        userControls.displayedChild = 0
        showVideoPreview()
        // Passes false, so the listener is picked as it would be outside multiselect.
        updateClickListeners(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PacketSentEvent) {
        if (event.packetId != message.packet_id) {
            return
        }
        userControls.displayedChild = 0
    }

    override fun bindBroadcastText() {
        if (!message.isForwardedBroadcastMessage) {
            return
        }
        // Splits at the first blank line into at most two parts. "Title\n\nBody" gives the title
        // "Title" and the body "Body", while "Title" alone hides the body and gives the title 8 dp
        // of bottom padding.
        val components = message.body.split("\n\n", limit = 2).toTypedArray()
        if (components.size == 2) {
            broadcastBody.text = TextFormatter.format(components[1])
            // The body is made visible only when the formatted text is non-empty; otherwise its
            // visibility is left as it was.
            if (broadcastBody.getText().isNotEmpty()) {
                broadcastBody.textSize = textSize
                broadcastBody.visibility = View.VISIBLE
            }
        } else {
            broadcastBody.visibility = View.GONE
            broadcastTitle.setPadding(
                0,
                0,
                0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    SaltIMApplication.instance.applicationContext.resources.displayMetrics
                ).toInt()
            )
        }
        broadcastTitle.text = components[0]
        broadcastTitle.textSize = textSize
        broadcastTitle.visibility = View.VISIBLE
        messageBody.visibility = View.GONE
    }

    override fun updateMultiselectForeground() {
        if (message.outgoing) {
            // Unlike the background chooser, this also requires a non-empty body before using a
            // caption variant.
            val hasCaptionText = hasCaption(message) && message.body.isNotEmpty()
            bubbleLayout.foreground = AppCompatResources.getDrawable(
                rootView.context,
                if (hasCaptionText && isRtl && message.forwarded) R.drawable.bg_out_msg_img_caption_forwarded_rtl_multiselect else if (hasCaptionText && !isRtl && message.forwarded
                ) R.drawable.bg_out_msg_img_caption_forwarded_multiselect else if (hasCaptionText && isRtl && !message.forwarded) R.drawable.bg_out_msg_img_caption_rtl_multiselect else if (hasCaptionText && !isRtl && !message.forwarded
                ) R.drawable.bg_out_msg_img_caption_multiselect else if (message.forwarded) R.drawable.bg_out_msg_img_forwarded_multiselect else R.drawable.bg_out_msg_img_multiselect
            )
        } else {
            val hasCaption = !message.body.isNullOrEmpty()
            // Uses the holder's grouped flag where the background chooser uses its showGroupSender
            // argument.
            val hasSender = message.group_jid != null && !grouped
            bubbleLayout.foreground = AppCompatResources.getDrawable(
                rootView.context,
                if ((hasSender || message.forwarded) && hasCaption && isRtl) R.drawable.bg_inc_msg_img_group_caption_rtl_multiselect else if ((hasSender || message.forwarded) && hasCaption && !isRtl) R.drawable.bg_inc_msg_img_group_caption_multiselect else if ((hasSender || message.forwarded) && !hasCaption && isRtl || (hasSender || message.forwarded) && !hasCaption && !isRtl) R.drawable.bg_inc_msg_img_group_multiselect else if (!(hasSender || message.forwarded) && hasCaption && isRtl) R.drawable.bg_inc_msg_img_caption_rtl_multiselect else if (!(hasSender || message.forwarded) && hasCaption && !isRtl) R.drawable.bg_inc_msg_img_caption_multiselect else R.drawable.bg_inc_msg_img_multiselect
            )
        }
        // The unread badge gets its own multiselect overlay only while it is on screen.
        if (unreadLayout.isVisible) {
            unreadLayout.foreground =
                AppCompatResources.getDrawable(unreadLayout.context, R.drawable.bg_unread_icn_multiselect)
        }
    }

    fun openVideo() {
        // Opens the video screen with the attachment id, true, and DEFAULT_FLAG widened to Long.
        ViewVideoActivity.start(
            itemView.context,
            message.attachment_id.toLong(),
            true,
            DEFAULT_FLAG.toLong()
        )
    }

    fun downloadOrPlay() {
        // The ring is shown first and hidden again only when the video is already downloaded;
        // otherwise it stays visible and nothing else happens here.
        uploadDownloadProgress.show()
        if (isDownloaded(message)) {
            // MediaChanged carries the attachment id and is posted before the player opens.
            EventBus.getDefault().post(MediaChanged(message.attachment_id.toLong()))
            uploadDownloadProgress.hide()
            openVideo()
        }
    }

    fun updateClickListeners(showSelectBtn: Boolean) {
        // Branch order sets priority. Outside multiselect, a downloaded video with url and key
        // opens the file. Multiselect always selects. With key, local path and url, outgoing gets
        // the toggle listener and incoming the delete listener. A downloaded outgoing video
        // lacking those gets no listener, and everything else falls to the delete listener.
        val clickListener = if (!showSelectBtn && isDownloaded(message) &&
            !message.attachment.url.isNullOrEmpty()
            && !message.attachment.key.isNullOrEmpty()) {
            openFileClickListener
        } else if (showSelectBtn) {
            // multiselect logic
            selectClickListener
        } else if (!message.attachment.key.isNullOrEmpty() &&
            !message.attachment.local_path.isNullOrEmpty() &&
            !message.attachment.url.isNullOrEmpty()
        ) {
            if (message.outgoing) toggleClickListener else deleteAudioClickListener
        } else if (message.outgoing && isDownloaded(message)) {
            // leave as no-op
            null
        } else {
            deleteAudioClickListener
        }

        // The play button and the bubble share one listener, so both do the same thing for a tap.
        playButton.setOnClickListener(clickListener)
        bubbleLayout.setOnClickListener(clickListener)
        // Long-press copy is turned off during multiselect so that a long press does not act on a
        // row being selected.
        bubbleLayout.setOnLongClickListener(if (showSelectBtn) null else copyLongClickListener)
    }

    fun showVideoPreview() {
        // Glide refuses to start a load for a destroyed activity, so the method returns early;
        // this also assumes the item view's context is an Activity.
        if ((itemView.context as Activity).isDestroyed) {
            return
        }
        // The quick inline thumbnail is shown first, and the full-size thumbnail read from the
        // file service replaces it later.
        if (videoPreview.drawable == null) {
            Glide.with(itemView.context)
                .load(message.attachment.thumbnail_data)
                .centerCrop()
                .into(videoPreview)

            // load the full thumbnail in the background, then show it on the main thread
            val boundPacketId = message.packet_id
            // The packet id and attachment are captured now because the holder may be rebound
            // before the background read ends. The result is applied only if the same packet is
            // still bound.
            val boundAttachment = message.attachment
            GlobalScope.launch(Dispatchers.IO) {
                val bitmap = fileService.getFullThumbnail(boundAttachment)
                val drawable: Drawable = BitmapDrawable(itemView.context.resources, bitmap)
                launch(Dispatchers.Main) {
                    if (message.packet_id == boundPacketId && videoPreview.drawable != drawable) {
                        videoPreview.setImageDrawable(drawable)
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(taggedRequest: TaggedRequest) {
        if (taggedRequest.packetId != message.packet_id) {
            return
        }
        // The request's start is used as the ring's maximum and its end as the progress, so start
        // 2000 with end 500 shows a quarter-full ring.
        userControls.displayedChild = 1
        uploadDownloadProgress.setMaxProgress(taggedRequest.start.toFloat())
        uploadDownloadProgress.setProgress(taggedRequest.end.toFloat())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(chatMessageInfo: ChatMessageInfo) {
        if (chatMessageInfo.recordId != message.correlation_id) { // this is not the message that we are supposed to handle
            return
        }
        // An active result stores the record name as the attachment's local path, shows the play
        // icon and recomputes listeners so the file can open. An inactive one only switches back
        // to the button side.
        if (chatMessageInfo.isActive) {
            message.getAttachment().local_path = chatMessageInfo.recordName
            userControls.displayedChild = 0
            playButton.setImageResource(R.drawable.ic_play_dark)
            updateClickListeners(false)
        } else {
            userControls.displayedChild = 0
        }
    }

    companion object {
        /**
         * Passed as the last argument of ViewVideoActivity.start in openVideo.
         */
        const val DEFAULT_FLAG = 0

    }
}
