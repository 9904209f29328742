/*
 * Binds an image message row in a conversation list: it picks bubble backgrounds and multi-select
 * foregrounds, shows an optional formatted caption, loads the picture and tracks upload or
 * download progress. bind first lets the base class bind, then loads the image, sets the caption,
 * click and long-click handlers, and registers the holder with the default EventBus once. The
 * EventBus handlers then run on the main thread and filter events by the bound message's packet_id
 * or correlation_id. They switch userControls between child 0 and child 1, where child 1 hosts the
 * progress circle, and reload the image when a transfer completes. shownMessage and fullImageJob
 * are shared between showImage calls so a recycled holder does not reload needlessly or receive
 * another message's image.
 */
package app.conversation.viewholder

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Trace
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import utils.MessageLayoutUtils
import app.attachments.FileService
import app.attachments.TextUtilsService
import app.audio2.LocaleUtils
import app.attachments2.MessageRepository
import app.messaging.MpopService
import calls.events.actions.ChatMessageInfo
import calls.events.actions.MessageCorrelation
import calls.events.actions.PacketSentEvent
import calls.events.actions.EmptyRequest
import calls.events.actions.TaggedRequest
import coroutines.DefaultScope
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import preferences.PreferenceService
import time.TimeService
import java.io.File
import app.text.TextFormatter as MessageTextFormatter

internal class ImageMessageViewHolder(
    view: View,
    timeService: TimeService,
    activityIOScope: DefaultScope,
    preferenceService: PreferenceService,
    fileService: FileService,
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
    val fileService: FileService = fileService
    private val messageBody = view.findViewById<TextView>(R.id.message_body)
    private val messageImage = view.findViewById<ImageView>(R.id.message_image)
    private val unreadLayout = view.findViewById<FrameLayout>(R.id.unread_layout)
    private val attachmentAction = view.findViewById<CardView>(R.id.attachment_action)
    val userControls: ViewSwitcher = view.findViewById(R.id.user_controls)
    val uploadDownloadButton: ImageButton = view.findViewById(R.id.upload_download_button)
    private val uploadDownloadProgress: CircleProgressbar = view.findViewById(R.id.upload_download_progress)
    /**
     * Outgoing images use this listener when multi-select is off; incoming ones use
     * incomingClickListener. The choice is made per bind.
     */
    private val outgoingClickListener = OpenImageClickListener(this, view)
    private val incomingClickListener = ImageClickListener(this, view, preferenceService, messageRepository)
    private val attachmentLongClickListener = AttachmentLongClickListener(this)
    /**
     * Records which message's image is currently in messageImage. showImage compares its id to
     * skip reloading the same non-GIF picture.
     */
    private var shownMessage: Message2? = null
    /**
     * Background decode of the full image. It is cancelled before a new load so an older decode
     * cannot keep running for a reused holder.
     */
    private var fullImageJob: Job? = null

    override val sentIcon: Int get() = 2131231352

    override val deliveredIcon: Int get() = 2131231351

    override val readIcon: Int get() = 2131231353

    override fun bind(message: Message2, grouped: Boolean, multiSelectEnabled: Boolean, selectedGroup: Boolean, firstGroup: Boolean, lastGroup: Boolean) {
        // The base bind runs first, and everything below reads the message and listeners it sets.
        super.bind(message, grouped, multiSelectEnabled, selectedGroup, firstGroup, lastGroup)
        Trace.beginSection("ImageMessageViewHolder.bind")
        Trace.beginSection("ImageMessageViewHolder.showImage")
        showImage()
        Trace.endSection()
        Trace.beginSection("ImageMessageViewHolder.showCaption")

        if (message.isForwardedBroadcastMessage()) {
            bindBroadcastText()
        } else {
            // An empty or null body hides the caption view completely rather than leaving a blank
            // line.
            if (this.message.body.isNullOrEmpty()) {
                messageBody.visibility = View.GONE
            } else {
                // While the row is selected, caption taps must select rather than open links, so
                // auto-linking is turned off with mask 0 and long-press is removed.
                if (selectedGroup) {
                    messageBody.setLinksClickable(false)
                    messageBody.setAutoLinkMask(0)
                    messageBody.setOnClickListener(selectClickListener)
                    messageBody.setOnLongClickListener(null)
                } else {
                    messageBody.setLinksClickable(true)
                    messageBody.setAutoLinkMask(15)
                    // The local clickListener is declared further down, so this still refers to
                    // the inherited listener.
                    messageBody.setOnClickListener(clickListener)
                    messageBody.setOnLongClickListener(longClickListener)
                }
                messageBody.text = MessageTextFormatter.format(this.message.body)
                messageBody.movementMethod = LinkMovementMethod.getInstance()
                messageBody.textSize = textSize
                messageBody.visibility = View.VISIBLE
            }
        }

        Trace.endSection()

        // In multi-select mode every tap on the bubble toggles selection. Otherwise outgoing and
        // incoming images open through different listeners.
        val clickListener = if (multiSelectEnabled) selectClickListener else (if (message.outgoing) outgoingClickListener else incomingClickListener)
        bubbleLayout.setOnClickListener(clickListener)
        bubbleLayout.setOnLongClickListener(if (multiSelectEnabled) null else attachmentLongClickListener )

        Trace.beginSection("ImageMessageViewHolder.registerForEventBus")

        // A holder is bound many times while scrolling. The check keeps repeated binds from
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        Trace.endSection()

        // A new listener is created on each bind so the button always acts on the message just
        // bound, not on a recycled one.
        val downloadListener = DownloadClickListener(this, message)
        uploadDownloadButton.setOnClickListener(downloadListener)

        Trace.endSection()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(tag: TaggedRequest) {
        val message = message

        // Update progress on UI if it is this message's progress.
        if (tag.packetId == message.packet_id) {
            // Any progress event for this packet switches the controls to child 1 so the progress
            // circle is visible.
            userControls.displayedChild = 1

            val start = tag.start
            // The event's start value becomes the circle's maximum, and its end value becomes the
            // current progress.
            uploadDownloadProgress.setMaxProgress(start)

            val end = tag.end
            uploadDownloadProgress.setProgress(end)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(tag: EmptyRequest) {
        val message = message

        // Reset progress on UI if it is this message's progress.
        if (tag.packetId == message.packet_id) {
            userControls.displayedChild = 1
            // A zero maximum resets the circle for this packet while keeping the progress child
            // shown.
            uploadDownloadProgress.setMaxProgress(0f)
        }
    }

    override fun updateBubbleBackground(hideSender: Boolean) {
        if (message.outgoing) {
            val caption = MessageLayoutUtils.hasCaption(message)
            val isRtl   = LocaleUtils.isRtl
            val forward = message.forwarded

            // Branches are checked in order, so caption plus forward wins over caption alone. For
            // example, a captioned, non-forwarded message in an RTL locale gets
            // bg_out_msg_img_caption_rtl.
            val background: Drawable? = AppCompatResources.getDrawable(
                rootView.context,
                if (caption && isRtl && forward) R.drawable.bg_out_msg_img_caption_forwarded_rtl
                else if (caption && !isRtl && forward) R.drawable.bg_out_msg_img_caption_forwarded
                else if (caption && isRtl) R.drawable.bg_out_msg_img_caption_rtl
                else if (caption) R.drawable.bg_out_msg_img_caption
                else if (forward) R.drawable.bg_out_msg_img_forwarded
                else R.drawable.bg_out_msg_img
            )

            // With no uploaded url yet, the progress child and an upload state are shown. With a
            // url, the download button child is shown.
            if (message.attachment.url == null) {
                userControls.displayedChild = 1
                uploadDownloadButton.setImageResource(2131231093)
            } else {
                userControls.displayedChild = 0
                uploadDownloadButton.setImageResource(R.drawable.ic_download)
            }

            // The action card stays visible until there is both a url and an existing local file.
            // Without a url it always shows.
            if (message.attachment.url != null) {
                if (message.attachment.local_path == null || !File(message.attachment.local_path).exists())
                    attachmentAction.visibility = View.VISIBLE
                else
                    attachmentAction.visibility = View.GONE
            } else {
                attachmentAction.visibility = View.VISIBLE
            }

            bubbleLayout.background = background
        } else {
            val caption = !message.body.isNullOrEmpty()
            val group   = message.group_jid != null && !hideSender
            val isRtl   = LocaleUtils.isRtl
            val forward = message.forwarded

            // Forwarded messages fall into the same shapes as group messages. Example: group,
            // captioned, RTL gives false here and selects group_caption_rtl. Group, captioned, LTR
            // passes this test but fails topBubblePatch, giving group_caption. Group with no
            // caption passes both but fails bottomBubblePatch, giving group. Neither group nor
            // forwarded reaches the plain caption or RTL choice.
            val requiresBubblePatch = (!group && !forward) || !caption || !isRtl // !(group && caption && rtl)
            val topBubblePatch   = (!group && !forward) || !caption || isRtl // !(group && caption && !rtl)
            val bottomBubblePatch   = (!group && !forward) || caption // !(group && !caption)
            val bubbleBg = if (requiresBubblePatch) {
                if (topBubblePatch) {
                    if (bottomBubblePatch) {
                        if (caption && isRtl) R.drawable.bg_inc_msg_img_caption_rtl
                        else if (caption && !isRtl) R.drawable.bg_inc_msg_img_caption
                        else R.drawable.bg_inc_msg_img
                    } else {
                        R.drawable.bg_inc_msg_img_group
                    }
                } else {
                    R.drawable.bg_inc_msg_img_group_caption
                }
            } else {
                R.drawable.bg_inc_msg_img_group_caption_rtl
            }

            val background: Drawable? = AppCompatResources.getDrawable(rootView.context, bubbleBg)

            // For incoming images, the action card depends only on whether the downloaded file is
            // present on disk.
            if (message.attachment.local_path == null || !File(message.attachment.local_path).exists())
                attachmentAction.visibility = View.VISIBLE
            else
                attachmentAction.visibility = View.GONE

            bubbleLayout.background = background
        }
    }

    override fun updateMultiselectForeground() {
        if (message.outgoing) {
            // Unlike updateBubbleBackground, this also requires a non-empty body before choosing a
            // caption shape.
            val caption = MessageLayoutUtils.hasCaption(message)
                    && message.body.isNotEmpty()
            val isRtl   = LocaleUtils.isRtl
            val forward = message.forwarded

            val background: Drawable? = AppCompatResources.getDrawable(
                rootView.context,
                if (caption && isRtl && forward) R.drawable.bg_out_msg_img_caption_forwarded_rtl_multiselect
                else if (caption && !isRtl && forward) R.drawable.bg_out_msg_img_caption_forwarded_multiselect
                else if (caption && isRtl) R.drawable.bg_out_msg_img_caption_rtl_multiselect
                else if (caption) R.drawable.bg_out_msg_img_caption_multiselect
                else if (forward) R.drawable.bg_out_msg_img_forwarded_multiselect
                else R.drawable.bg_out_msg_img_multiselect
            )

            bubbleLayout.foreground = background
        } else {
            val caption = !message.body.isNullOrEmpty()
            // Here the group flag uses the bound grouped state, not a hideSender argument.
            val group   = message.group_jid != null && !grouped
            val forward = message.forwarded

            val isRtl   = LocaleUtils.isRtl

            val background: Drawable? = AppCompatResources.getDrawable(
                rootView.context,
                if ((group || forward) && caption && isRtl) R.drawable.bg_inc_msg_img_group_caption_rtl_multiselect
                else if ((group || forward) && caption && !isRtl) R.drawable.bg_inc_msg_img_group_caption_multiselect
                else if ((group || forward) && !caption) R.drawable.bg_inc_msg_img_group_multiselect
                else if (caption && isRtl) R.drawable.bg_inc_msg_img_caption_rtl_multiselect
                else if (caption && !isRtl) R.drawable.bg_inc_msg_img_caption_multiselect
                else R.drawable.bg_inc_msg_img_multiselect
            )

            bubbleLayout.foreground = background
        }
        // The unread badge gets a multi-select foreground only while it is visible, so a hidden
        // badge is left alone.
        if (unreadLayout.visibility == View.VISIBLE) {
            unreadLayout.foreground = AppCompatResources.getDrawable(
                unreadLayout.context,
                R.drawable.bg_unread_icn_multiselect
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(mc: MessageCorrelation) {
        // Only events carrying this message's correlation_id apply, since every bound holder
        // receives every event.
        if (mc.msgCorrId != message.correlation_id)
            return
        // A value of 100 or more is treated as finished: the action card hides and the image
        // reloads. Smaller values are shown as progress, for example 40 draws the circle at 40.
        if (mc.timestamp >= 100) {
            attachmentAction.visibility = View.GONE
            showImage()
        } else {
            userControls.displayedChild = 1
            uploadDownloadProgress.setProgress(mc.timestamp.toFloat())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PacketSentEvent) {
        if (event.packetId == message.packet_id)
            // Once this message's packet is sent, the controls return to child 0 and the progress
            // circle is hidden.
            userControls.displayedChild = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(mpopEvent: ChatMessageInfo) {
        if (mpopEvent.recordId != message.correlation_id)
            return
        if (mpopEvent.isActive) {
            // The local path is stored on the message before showImage runs, so the reload and
            // later bubble updates see the new file.
            message.attachment.local_path = mpopEvent.recordName
            attachmentAction.visibility = View.GONE
            showImage()
        } else {
            userControls.displayedChild = 0
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentEvents.AttachmentUploaded) {
        if (event.message.packet_id == message.packet_id) {
            // Posting queues the visibility change on the view's message queue instead of applying
            // it within the event call.
            attachmentAction.post {
                attachmentAction.visibility = View.GONE
            }
        }
    }

    /**
     * Loads the attachment image. GIFs are loaded from their file; other images show the
     * thumbnail first and then the full image, which is decoded off the main thread.
     */
    private fun showImage() {
        Trace.beginSection("ImageMessageViewHolder.showImage")
        val message = message

        // Only continue if the activity has not been destroyed.
        val activity = itemView.context as Activity
        if (!activity.isDestroyed) {
            val isGif = message.attachment.mime == "image/gif"
            if (isGif) {
                // GIFs are loaded from their attachment file on every call, with no same-message
                // check.
                val file = fileService.getAttachmentFile(message.attachment, "gif")
                shownMessage = message

                Glide.with(itemView.context)
                    .load(file)
                    .centerCrop()
                    .into(messageImage)
            } else {
                // Loading only happens while the image view is empty or shows another message;
                // otherwise nothing is reloaded. The thumbnail shows at once, and the full image
                // replaces it when decoded.
                if (messageImage.drawable == null || shownMessage?.id != message.id) {
                    shownMessage = message
                    // The previous decode is cancelled before the new message is recorded, so only
                    // the latest request can finish.
                    fullImageJob?.cancel()
                    Glide.with(itemView.context)
                        .load(message.attachment.thumbnail_data)
                        .centerCrop()
                        .into(messageImage)

                    fullImageJob = GlobalScope.launch(Dispatchers.IO) {
                        // Decoding runs on the IO dispatcher, and only the resulting drawable is
                        // handed back to the main thread.
                        val image = fileService.getFullThumbnail(message.attachment)
                        val drawable = BitmapDrawable(itemView.context.resources, image)
                        launch(Dispatchers.Main) {
                            // Only set the drawable if it isn't already the current one.
                            val imageDraw = messageImage.drawable
                            // The holder may have been rebound while decoding. Comparing the
                            // current message id with the captured one keeps a stale image out of
                            // a reused row.
                            if (imageDraw != drawable && this@ImageMessageViewHolder.message.id == message.id) {
                                messageImage.setImageDrawable(drawable)
                            }
                        }
                    }
                }
            }
        }
        Trace.endSection()
    }

}
