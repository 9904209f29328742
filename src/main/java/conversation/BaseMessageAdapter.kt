package conversation

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attachments.FileService
import app.audio.MessageAudioPlayer
import app.conversation.viewholder.AudioMessageViewHolder
import app.conversation.viewholder.FileMessageViewHolder
import app.conversation.viewholder.ImageMessageViewHolder
import app.conversation.viewholder.LocationMessageViewHolder
import app.conversation.viewholder.MessageViewHolder
import app.conversation.viewholder.TextMessageViewHolder
import app.conversation.viewholder.VideoMessageViewHolder
import chat.helpers.MessageAdapterCallbacks
import chat.helpers.MessageAdapterService
import com.cascade.secure.R
import com.fenvotor.saltim.db.Message2
import permissions.PermissionService
import java.util.Calendar

/**
 * The rows of a conversation, oldest first: one row per message (the copies of a message sent to
 * several devices or members share a correlation id and show once), with a date header where the
 * day changes and an "unread" header above the first unread message. While selecting, taps select
 * messages instead of acting on them.
 */
open class BaseMessageAdapter(
    val activity: Activity,
    val audioPlayer: MessageAudioPlayer,
    val permissionService: PermissionService,
    val service: MessageAdapterService,
    val callbacks: MessageAdapterCallbacks?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val messageRepository = service.messageRepository

    /** The messages shown, in list order. */
    val messages: MutableList<Message2> = ArrayList()

    /** The selected messages, in the order they were selected. */
    val selectedItems: MutableList<Message2> = ArrayList()

    /** While true the rows show their selection state and taps select. */
    var isSelecting = false
        set(value) {
            field = value
            if (!value) selectedItems.clear()
            notifyDataSetChanged()
        }

    /** A message the list points the user at (a mention that was jumped to). */
    var highlightedMessage: Message2? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Id of the first unread incoming message; its row carries the unread header. */
    var firstUnreadId: Long? = null

    /** Outgoing messages that have not gone out yet. */
    val pending: List<Message2>
        get() = messages.filter { it.outgoing && it.sent_time == null }

    init {
        setHasStableIds(true)
    }

    fun setMessages(list: List<Message2>) {
        messages.clear()
        for (message in list) {
            if (indexOfSame(message) < 0) messages.add(message)
        }
        // A selected message that is gone can no longer be acted on.
        selectedItems.retainAll { selected -> messages.any { it.id == selected.id } }
        notifyDataSetChanged()
    }

    /**
     * Adds a message that arrived or was queued, or puts the newer state of one already shown in
     * its place (the same row, or another copy of the same message).
     */
    fun addMessage(message: Message2) {
        val index = indexOfSame(message)
        if (index >= 0) {
            messages[index] = message
            notifyItemChanged(index)
        } else {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        }
    }

    /** Puts the newer state of a shown message in its place; a message not shown is left out. */
    fun updateMessage(message: Message2) {
        val index = indexOfSame(message)
        if (index >= 0) {
            messages[index] = message
            notifyItemChanged(index)
        }
    }

    fun removeMessage(message: Message2) {
        val index = indexOfSame(message)
        if (index >= 0) {
            messages.removeAt(index)
            selectedItems.removeAll { it.id == message.id }
            notifyItemRemoved(index)
        }
    }

    private fun indexOfSame(message: Message2): Int = messages.indexOfFirst {
        it.id == message.id || (message.correlation_id != null && it.correlation_id == message.correlation_id)
    }

    fun selectionCount(): Int = selectedItems.size

    /** Selects the message, or takes it out of the selection; true when it is selected now. */
    fun toggleSelection(message: Message2): Boolean {
        val removed = selectedItems.removeAll { it.id == message.id }
        if (!removed) selectedItems.add(message)
        val index = indexOfSame(message)
        if (index >= 0) notifyItemChanged(index)
        callbacks?.onSelectionChanged(selectedItems)
        return !removed
    }

    fun isSelected(message: Message2): Boolean = selectedItems.any { it.id == message.id }

    /** Binds every row again, after a change the rows read at bind time (such as playback). */
    fun refreshItems() = notifyDataSetChanged()

    /** Whether the audio row with this id may start playback. */
    open fun canPlayAudio(echoId: Int): Boolean = true

    open fun onAudioMax(echoId: Int, max: Long?) {}

    open fun onAudioProgress(echoId: Int, duration: Long?) {}

    /** Stops playback when the screen goes away. */
    fun release() = audioPlayer.release()

    override fun getItemCount(): Int = messages.size

    override fun getItemId(position: Int): Long = messages[position].id ?: RecyclerView.NO_ID

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        val type = typeOf(message)
        if (type == MessageType.NOTICE) return type.ordinal * 2
        return type.ordinal * 2 + if (message.outgoing) 1 else 0
    }

    private fun typeOf(message: Message2): MessageType {
        if (message.group_event) return MessageType.NOTICE
        val attachment = if (message.attachment_id != null) message.attachment else null
        if (attachment == null) {
            return if (message.body?.contains("maps?q=") == true) MessageType.LOCATION else MessageType.TEXT
        }
        val mime = attachment.mime
        return when {
            FileService.isImageMime(mime) || FileService.isGifMime(mime) -> MessageType.IMAGE
            FileService.isVideoMime(mime) -> MessageType.VIDEO
            FileService.isAudioMime(mime) -> MessageType.AUDIO
            else -> MessageType.FILE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val type = MessageType.values()[viewType / 2]
        val outgoing = viewType % 2 == 1
        val inflater = LayoutInflater.from(activity)
        fun inflate(incoming: Int, outgoingLayout: Int): View =
            inflater.inflate(if (outgoing) outgoingLayout else incoming, parent, false)
        val s = service
        return when (type) {
            MessageType.NOTICE -> NoticeViewHolder(inflater.inflate(R.layout.row_msg_notice, parent, false))
            MessageType.IMAGE -> ImageMessageViewHolder(
                inflate(R.layout.row_msg_image_in, R.layout.row_msg_image_out), s.timeService, s.ioScope,
                s.preferenceService, s.fileService, s.mpopService, s.textUtilsService, s.messageRepository,
                s.groupRepository, s.groupMemberRepository, s.contactRepository
            )
            MessageType.VIDEO -> VideoMessageViewHolder(
                inflate(R.layout.row_msg_video_in, R.layout.row_msg_video_out), s.timeService, s.systemService,
                s.ioScope, s.preferenceService, s.fileService, s.mpopService, s.textUtilsService,
                s.messageRepository, s.groupRepository, s.groupMemberRepository, s.contactRepository
            )
            MessageType.AUDIO -> AudioMessageViewHolder(
                inflate(R.layout.row_msg_audio_in, R.layout.row_msg_audio_out), this, s
            )
            MessageType.FILE -> FileMessageViewHolder(
                inflate(R.layout.row_msg_file_in, R.layout.row_msg_file_out), s.timeService, s.ioScope,
                s.preferenceService, s.fileService, s.mpopService, s.textUtilsService, s.messageRepository,
                s.groupRepository, s.groupMemberRepository, s.contactRepository
            )
            MessageType.LOCATION -> LocationMessageViewHolder(
                inflate(R.layout.row_msg_location_in, R.layout.row_msg_location_out), s.timeService, s.ioScope,
                s.preferenceService, s.mpopService, s.textUtilsService, s.messageRepository,
                s.groupRepository, s.groupMemberRepository, s.contactRepository
            )
            else -> TextMessageViewHolder(
                inflate(R.layout.row_msg_text_in, R.layout.row_msg_text_out), s.timeService, s.ioScope,
                s.preferenceService, s.mpopService, s.textUtilsService, s.messageRepository,
                s.groupRepository, s.groupMemberRepository, s.contactRepository
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        if (holder is NoticeViewHolder) {
            holder.text.text = message.body
            return
        }
        val previous = messages.getOrNull(position - 1)
        val showDate = previous == null || !sameDay(previous, message)
        // A message follows on from the one above when the same side sent it on the same day.
        val grouped = previous != null && !showDate && !previous.group_event &&
            previous.outgoing == message.outgoing && previous.related_jid == message.related_jid
        val showUnread = firstUnreadId != null && firstUnreadId == message.id
        (holder as MessageViewHolder).bind(message, grouped, isSelecting, false, showUnread, showDate)
        holder.itemView.isActivated = isSelected(message) || highlightedMessage?.id == message.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An audio row's length or progress comes as a list that ends with its marker.
        val update = payloads.lastOrNull() as? List<*>
        if (holder is AudioMessageViewHolder && update != null) {
            when (update.lastOrNull()) {
                MessageType.AUDIO_MAX -> holder.showDuration((update[1] as Number).toLong())
                MessageType.AUDIO_PROGRESS -> holder.showProgress((update[1] as Number).toLong())
                else -> onBindViewHolder(holder, position)
            }
            return
        }
        onBindViewHolder(holder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is AudioMessageViewHolder) holder.unbind()
    }

    private fun sameDay(a: Message2, b: Message2): Boolean {
        val first = Calendar.getInstance().apply { time = a.created_time ?: return false }
        val second = Calendar.getInstance().apply { time = b.created_time ?: return false }
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    /** A notice line in the conversation (a screenshot taken, a member joined). */
    class NoticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.notice_text)
    }
}
