/*
 * Shows a chat message that carries a file attachment: bind fills in the extension, size, name, an
 * icon and, for PDFs, a thumbnail. It also registers the holder with the default EventBus. The
 * main-thread subscribers below then match each transfer event to this row by correlation id or
 * packet id. They switch userControls between child 0 and child 1, the child that carries the
 * progress bar. Taps go to selection, the outgoing listener or the open listener, and
 * openAttachment sends videos, PDFs and other files to different viewers.
 */
package app.conversation.viewholder

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import app.attachments.FileService
import app.attachments.TextUtilsService
import app.attachments2.MessageRepository
import app.audio2.MessageStyle
import app.dimens.pxToSp
import app.messaging.MpopService
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import time.TimeService
import views.ViewUtils2
import calls.events.actions.ChatMessageInfo
import calls.events.actions.EmptyRequest
import calls.events.actions.MessageCorrelation
import calls.events.actions.ErrorEvent as PacketAckEvent
import calls.events.actions.PacketSentEvent
import calls.events.actions.TaggedRequest
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.jackandphantom.circularprogressbar.CircleProgressbar
import com.makeramen.roundedimageview.RoundedImageView
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.activities.ViewVideoActivity
import com.fenvotor.saltim.ui.pdfviewer.ViewPDFActivity
import coroutines.DefaultScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import util.SizeFormatter
import java.io.File
import java.util.Locale

class FileMessageViewHolder(
    itemView: View,
    timeService: TimeService,
    activityIOScope: DefaultScope,
    preferenceService: PreferenceService,
    val fileService: FileService,
    mpopService: MpopService,
    textUtilsService: TextUtilsService,
    messageRepository: MessageRepository,
    groupRepository: GroupRepository,
    groupMemberRepository: GroupMemberRepository,
    contactRepository: ContactRepository
) : MessageViewHolder(
    itemView,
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
     * Child 1 is shown while transfer progress arrives and child 0 once an event reports the
     * transfer finished.
     */
    val userControls: ViewSwitcher = itemView.findViewById(R.id.user_controls)
    val uploadDownloadProgress: CircleProgressbar =
        itemView.findViewById(R.id.upload_download_progress)
    val attachmentDetails: ConstraintLayout =
        itemView.findViewById(R.id.attachment_details)
    val attachmentName: TextView = itemView.findViewById(R.id.attachment_name)
    val attachmentIcon: ImageView = itemView.findViewById(R.id.attachment_icon)
    val attachmentSize: TextView = itemView.findViewById(R.id.attachment_size)
    val attachmentType: TextView = itemView.findViewById(R.id.attachment_type)
    val pdfPreview: RoundedImageView = itemView.findViewById(R.id.pdf_preview)
    val pdfPreviewLayout: View = itemView.findViewById(R.id.pdf_preview_layout)

    /**
     * The three listeners are built once per holder and reused on every bind, so binding a new
     * message only swaps which one the bubble holds.
     */
    val openListener =
        FileOpenListener(this, itemView, preferenceService, messageRepository)
    val outgoingListener =
        FileOutgoingListener(
            this,
            itemView,
            preferenceService,
            messageRepository
        )
    val longClickListener2 = FileLongClickListener(this)
    override fun bind(
        message: Message2,
        bound: Boolean,
        ismuting: Boolean,
        bound2: Boolean,
        history: Boolean,
        name: Boolean
    ) {
        super.bind(message, false, ismuting, bound2, history, name)
        // Registering an already registered subscriber makes EventBus throw, and a recycled holder
        // is bound many times, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // updateIcon and showPreview read the inherited message property, not the bind parameter.
        updateIcon()
        message.attachment.apply {
            display_name?.let {
                // With no dot, substringAfterLast returns the whole name: "report.final.pdf" gives
                // "pdf", then "PDF", while "README" stays "README".
                val extension = display_name.substringAfterLast(".", display_name)
                val attachmentNameFinal = extension.uppercase(Locale.getDefault())
                attachmentType.text = attachmentNameFinal
                attachmentType.textSize =
                    pxToSp(MessageStyle.MessageStyleHelper.getStandardTextSize())
            }
        }
        bindBroadcastText()
        updateFileName(message)
        val sizeCal = SizeFormatter.formatSize(message.attachment.size)
        attachmentSize.text = sizeCal
        attachmentSize.textSize =
            pxToSp(
                MessageStyle.MessageStyleHelper.getStandardTextSize()
            )
        if (message.attachment != null) {
            attachmentDetails.visibility = View.VISIBLE
        } else {
            attachmentDetails.visibility = View.GONE
        }
        showPreview(message)
        // In selection mode every tap selects or deselects; otherwise outgoing messages get the
        // outgoing listener and incoming ones the open listener.
        val clickListener: View.OnClickListener? =
            if (ismuting) selectClickListener else {
                if (message.outgoing) outgoingListener else openListener
            }
        // Selection mode removes the long-click handler entirely, so a long press there has no
        // effect of its own.
        val longClickListener: View.OnLongClickListener? = if (ismuting) null else longClickListener2
        bubbleLayout.setOnClickListener(clickListener)
        bubbleLayout.setOnLongClickListener(longClickListener)
    }

    /**
     * A stored path whose file has since been deleted counts as no local file, the same as having
     * no path at all.
     */
    fun hasLocalFile(): Boolean {
        val path = message.attachment.local_path ?: return false
        return File(path).exists()
    }

    /**
     * Videos open by attachment id, PDFs open in ViewPDFActivity with the id as a Long extra, and
     * any other mime type is handed to FileService.
     */
    fun openAttachment() {
        val mime = message.attachment.mime
        if (FileService.isVideoMime(mime)) {
            ViewVideoActivity.ViewVideoLauncher.start(itemView.context, message.attachment.id!!)
        } else if (FileService.isPdfMime(message.attachment.mime)) {
            val intent = Intent(itemView.context, ViewPDFActivity::class.java)
            intent.putExtra("EXTRA_ATTACHMENT_ID", message.attachment.id.toLong())
            itemView.context.startActivity(intent)
        } else {
            fileService.openAttachment(itemView.context, message.attachment)
        }
    }

    /**
     * An empty or missing display name triggers a reload of the attachment row by id, and the
     * loaded row replaces the message's attachment object.
     */
    fun updateFileName(message: Message2) {
        if (message.attachment.display_name.isNullOrEmpty()) {
            message.attachment = AppDatabase.getAttachmentDao().load(message.attachment.id)
        }
        message.attachment.display_name?.also {
            attachmentName.text = it
            attachmentName.textSize = textSize
            // limit the name to 250dp
            attachmentName.setMaxWidth(Math.round(
                itemView.context.resources.displayMetrics.densityDpi.toFloat() / 160 * 250.toFloat()
            ))
        }
        // A name that holds a path keeps only its last segment, so "docs/a.txt" shows as "a.txt".
        if (attachmentName.text.toString().contains("/")) {
            val fileName = attachmentName.text.toString()
            val result = fileName.substringAfterLast("/", fileName)
            attachmentName.text = result
        }
    }

    /**
     * The four branches cover every combination, so the initial icon is always replaced. Outgoing
     * gets light icons and incoming dark ones, a file icon once the file is on disk and a download
     * icon before. For example, an incoming message without a local file gets ic_download_dark.
     */
    fun updateIcon() {
        val isOutgoing = message.outgoing
        var iconId = R.drawable.ic_file_light
        val context = itemView.context
        when {
            (hasLocalFile() && isOutgoing) -> iconId = R.drawable.ic_file_light
            (hasLocalFile() && !isOutgoing) -> iconId = R.drawable.ic_file_dark
            (!hasLocalFile() && isOutgoing) -> iconId = R.drawable.ic_download
            (!hasLocalFile() && !isOutgoing) -> iconId = R.drawable.ic_download_dark
        }
        val drawable: Drawable? = AppCompatResources.getDrawable(context, iconId)
        attachmentIcon.setImageDrawable(drawable)
    }

    fun showPreview(message: Message2) {
        // Glide refuses to start a load for a destroyed activity, so a bind arriving after the
        // screen is gone stops here.
        if ((itemView.context as Activity).isDestroyed) return
        val mime = this.message.attachment.mime
        val isPdf = FileService.isPdfMime(mime)
        if (isPdf) {
            // Loading only when the view does not already show this attachment keeps rebinding
            // from restarting it. The stored thumbnail bytes show first, and the full thumbnail
            // decoded off the main thread replaces them.
            if (pdfPreview.drawable == null || pdfPreview.getTag(R.id.pdf_preview) != message.attachment.id) {
                // The tag ties the view to this attachment id; the skip check above and the
                // main-thread check below both compare against it.
                pdfPreview.setTag(R.id.pdf_preview, message.attachment.id)
                Glide.with(itemView.context)
                    .load(message.attachment.thumbnail_data)
                    .centerCrop()
                    .into(pdfPreview)
                // decode the full thumbnail in the background, then swap it in on the main thread
                GlobalScope.launch(Dispatchers.IO) {
                    var bitmap: Bitmap? = fileService.getFullThumbnail(message.attachment)
                    val dr =
                        BitmapDrawable(itemView.context.resources, bitmap)
                    launch(Dispatchers.Main) {
                        // If the holder was rebound to another attachment while decoding, the tag
                        // no longer matches and the late bitmap is dropped instead of showing on
                        // the wrong row.
                        if (pdfPreview.getTag(R.id.pdf_preview) == message.attachment.id && pdfPreview.drawable != dr) {
                            pdfPreview.setImageDrawable(dr)
                        }
                    }
                }
            }
            // The preview container is shown only for PDFs and hidden otherwise, so a recycled row
            // does not keep an earlier PDF thumbnail.
            ViewUtils2.show(pdfPreviewLayout)
        } else {
            ViewUtils2.hide(pdfPreviewLayout)
        }

    }

    /**
     * The timestamp field is read as a percentage: 100 or more ends the transfer display, while 42
     * shows the progress child at 42.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageCorrelation) {
        if (event.msgCorrId != message.correlation_id) return
        if (event.timestamp >= 100L) {
            userControls.displayedChild = 0
        } else {
            userControls.displayedChild = 1
            uploadDownloadProgress.progress = event.timestamp.toFloat()
        }
    }

    /**
     * For this packet, the progress child is shown with its maximum set to 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: EmptyRequest) {
        if (event.packetId != message.packet_id) return
        userControls.displayedChild = 1
        uploadDownloadProgress.setMaxProgress(0f)
    }

    /**
     * start becomes the maximum and end is animated to as the current progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TaggedRequest) {
        if (event.packetId != message.packet_id) return
        userControls.displayedChild = 1
        uploadDownloadProgress.setMaxProgress(event.start)
        uploadDownloadProgress.setProgressWithAnimation(event.end)
    }

    /**
     * The event's record name becomes the attachment's local path, so hasLocalFile can now find
     * the file and updateIcon switches from a download icon to a file icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChatMessageInfo) {
        if (event.recordId != message.correlation_id) return
        message.attachment.local_path = event.recordName
        userControls.displayedChild = 0
        showPreview(message)
        updateIcon()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PacketAckEvent) {
        if (event.packetId != message.packet_id) return
        userControls.displayedChild = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentEvents.AttachmentUploaded) {
        val eventMessage = event.message
        // Uploads without a group jid are matched by packet id and group uploads by correlation
        // id.
        val isSame = if (eventMessage.group_jid == null) {
            eventMessage.packet_id == message.packet_id
        } else {
            eventMessage.correlation_id == message.correlation_id
        }
        if (!isSame) return
        userControls.displayedChild = 0
        // After an upload the name, preview and size are refreshed from the holder's message,
        // since the upload can change the attachment's details.
        updateFileName(message)
        attachmentName.visibility = View.VISIBLE
        showPreview(message)
        val sizeDisplay2 = SizeFormatter.formatSize(message.attachment.size)
        attachmentSize.text = sizeDisplay2
        attachmentSize.textSize =
            pxToSp(MessageStyle.MessageStyleHelper.getStandardTextSize())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PacketSentEvent) {
        // Sending the packet also ends the progress display for this row.
        if (event.packetId != message.packet_id) return
        userControls.displayedChild = 0
    }
}
