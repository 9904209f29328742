package com.fenvotor.saltim.conversation.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachments.FileService
import app.attachments2.MessageRepository
import app.audio.AudioPlayer
import app.audio.MessageAudioPlayer
import app.audio2.AttachmentNames
import app.audio2.AudioHelper
import app.burn.BurnManager
import app.calls.conference.PlayPauseClickListener
import app.conversation.listeners.ActionClickListener2
import app.conversation.listeners.AlertDialogShowListener
import app.conversation.listeners.AttachmentDialogClickListener
import app.conversation.listeners.CameraOrQueueClickListener
import app.conversation.listeners.CancelableTimer
import app.conversation.listeners.ClearInputClickListener
import app.conversation.listeners.ClipDataUriAdder
import app.conversation.listeners.ComposeEditorActionListener
import app.conversation.listeners.ComposeTextWatcher
import app.conversation.listeners.DialogButtonColorizer
import app.conversation.listeners.ElapsedTimeRunnable
import app.conversation.listeners.MultiActionClickListener
import app.conversation.listeners.InitMessageTonePlayerCoroutine
import app.conversation.listeners.MultiselectLongClickListener
import app.conversation.listeners.SendMessageClickListener
import app.conversation.listeners.SoftInputTouchListener
import app.conversation.listeners.StartPlaybackAction
import app.conversation.listeners.StopPlaybackAction
import app.messaging.MailerService
import broadcast.BroadcastMessageService
import callbacks.LocationPermissionCallback
import callbacks.StoragePermissionCallback
import calls.events.actions.ClearAction
import calls.events.actions.LongHolder
import calls.events.actions.MessageRequests
import calls.events.actions.NotifyEvent
import chat.helpers.MessageAdapterService
import chat.helpers.TextBuffer
import com.cascade.secure.R
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.viewmodel.ConversationViewModel
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.ui.custom.SaltEditText
import conversation.BaseMessageAdapter
import extensions.BurnExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.ConversationListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.PermissionService
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupMemberRepository
import services.AudioFocusHandler
import services.MediaPlayerProvider
import timber.log.Timber
import ui.dialogs.PermissionDialog
import ui.forward.ForwardContactContract
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask

/**
 * The screen of one conversation, one-to-one or group: its messages oldest first, and the bar to
 * write, reply, edit, record a voice message or add attachments (gallery, camera, files,
 * location). A long press on a message starts selecting messages to reply to, forward, copy,
 * burn or look at the details of. Subclasses say whose conversation it is ([currentJid]), which
 * messages it holds ([messageList]) and where it opens ([initialScrollPosition]).
 */
abstract class AbstractConversationActivity : BaseActivity(), ConversationListener {

    lateinit var messageRepository: MessageRepository
    lateinit var contactRepository: ContactRepository
    lateinit var groupMemberRepository: GroupMemberRepository
    lateinit var permissionService: PermissionService
    lateinit var featureConfig: PreferenceService
    lateinit var broadcastMessageRepository: BroadcastMessageService
    lateinit var messageAdapterService: MessageAdapterService
    lateinit var messageAudioPlayer: MessageAudioPlayer
    lateinit var mailerService: MailerService
    lateinit var burnManager: BurnManager
    lateinit var exportUtils: AttachmentNames
    lateinit var fileService: FileService

    /** The reply being written: the correlation id of the message it answers. */
    lateinit var replyService: TextBuffer

    abstract val viewModel: ConversationViewModel

    /** The jid of the contact or group of this conversation. */
    abstract val currentJid: String

    /** The messages of the conversation, oldest first, read from the database. */
    abstract val messageList: List<Message2>

    /** The position the list opens at (the first unread message); null opens at the end. */
    abstract val initialScrollPosition: Int?

    /** Set once every gallery permission asked for was granted. */
    var galleryPermissionsGranted = false

    lateinit var recyclerView: RecyclerView
    lateinit var conversationLayoutManager: LinearLayoutManager
    lateinit var conversationAdapter: BaseMessageAdapter
    lateinit var composeText: SaltEditText
    lateinit var chooser: View
    lateinit var actionButtonLayout: View
    lateinit var actionImage: ImageView
    lateinit var cameraButton: ImageView
    lateinit var replyCloseIcon: ImageView
    lateinit var replyPreviewLayout: FrameLayout
    lateinit var recordingTimer: TextView
    lateinit var playPauseButton: ImageView
    lateinit var seekBar: SeekBar
    lateinit var recordingPreviewDuration: TextView
    lateinit var moveToNewMessage: View
    lateinit var scrollerBadge: View
    lateinit var scrollerUnreadCount: TextView

    val recordBar = lazy { findViewById<View>(R.id.record_bar) }
    val recordingDot = lazy { findViewById<View>(R.id.recording_dot) }
    val finishAudioRecord = lazy { findViewById<View>(R.id.finish_audio_record) }
    val audioPreviewLayout = lazy { findViewById<View>(R.id.audio_preview_layout) }

    /** Plays the recorded voice message before it is sent. */
    lateinit var audioPreviewPlayer: AudioPlayer

    /** The tone of a message arriving in the open conversation. */
    var mediaPlayer: MediaPlayer? = null

    var optionsMenu: Menu? = null
    var isSelectionMode = false
    var showCallMenu = false

    /** True while the user drags the list; new messages then only raise the badge. */
    var isScrolling = false
    var isScrolledUp = false
    var isAtBottom = true
    var newMessageCount = 0
    var unreadMessages = 0

    /** The message being edited; null when writing a new one. */
    var editingMessage: Message2? = null

    /** What the action button does: 0 sends, 1 records a voice message, 2 saves an edit. */
    var sendMode = 1

    var isRecording = false

    /** True while the recorded voice message is being played back. */
    var isStarted = false
    var pendingRunnable: Runnable? = null
    val recordingHandler = Handler(Looper.getMainLooper())
    var recordingElapsed = 0L
    var recordingCountdownTimer: CancelableTimer? = null

    /** Asks for the permissions that a tapped action needs, then does it. */
    val locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(it) }

    /** Picks pictures and videos from the gallery. */
    val mediaPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MAX_PICKED)) { onMediaPicked(it) }

    private val forwardLauncher = registerForActivityResult(ForwardContactContract()) { jid ->
        if (jid != null) Timber.i("Forwarded messages to %s", jid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        supportActionBar?.apply {
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP
            setCustomView(R.layout.centered_title)
        }

        recyclerView = findViewById(R.id.conversation_recycler)
        composeText = findViewById(R.id.compose)
        chooser = findViewById(R.id.chooser)
        actionButtonLayout = findViewById(R.id.action_button_layout)
        actionImage = findViewById(R.id.action_image)
        cameraButton = findViewById(R.id.camera_short)
        replyCloseIcon = findViewById(R.id.reply_close)
        replyPreviewLayout = findViewById(R.id.reply_preview_layout)
        recordingTimer = findViewById(R.id.recording_timer)
        playPauseButton = findViewById(R.id.play_pause_button)
        seekBar = findViewById(R.id.seek_bar)
        recordingPreviewDuration = findViewById(R.id.recording_preview_duration)
        moveToNewMessage = findViewById(R.id.move_to_new_message)
        scrollerBadge = findViewById(R.id.scroller_badge)
        scrollerUnreadCount = findViewById(R.id.scroller_unread_count)

        conversationLayoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        conversationAdapter = BaseMessageAdapter(this, messageAudioPlayer, permissionService, messageAdapterService, null)
        recyclerView.layoutManager = conversationLayoutManager
        recyclerView.adapter = conversationAdapter
        addScrollListener()

        composeText.addTextChangedListener(ComposeTextWatcher(this))
        composeText.setOnEditorActionListener(ComposeEditorActionListener(this))
        composeText.setOnTouchListener(SoftInputTouchListener(this))

        actionButtonLayout.setOnClickListener { onActionButtonClicked() }
        actionButtonLayout.setOnLongClickListener(MultiselectLongClickListener(this))
        cameraButton.setOnClickListener(CameraOrQueueClickListener(this, 0))
        findViewById<View>(R.id.attachment_layout).setOnClickListener { toggleChooser() }
        findViewById<View>(R.id.chooser_gallery).setOnClickListener { openGallery() }
        findViewById<View>(R.id.chooser_camera).setOnClickListener(CameraOrQueueClickListener(this, 0))
        findViewById<View>(R.id.chooser_file).setOnClickListener { onFileChosen() }
        findViewById<View>(R.id.chooser_location).setOnClickListener { onLocationChosen() }
        replyCloseIcon.setOnClickListener(ClearInputClickListener(this))
        moveToNewMessage.setOnClickListener { scrollToBottom() }

        findViewById<View>(R.id.send_recording).setOnClickListener(SendMessageClickListener(this))
        findViewById<View>(R.id.stop_recording).setOnClickListener(MultiActionClickListener(this, 0))
        findViewById<View>(R.id.delete_recording).setOnClickListener { discardRecording() }
        playPauseButton.setOnClickListener(PlayPauseClickListener(this, 1))

        audioPreviewPlayer = AudioPlayer(this, MediaPlayerProvider(this), AudioFocusHandler(this))
        audioPreviewPlayer.onPrepared = { isStarted = true; StartPlaybackAction(this).invoke() }
        audioPreviewPlayer.onResumed = { isStarted = true; StartPlaybackAction(this).invoke() }
        audioPreviewPlayer.onPaused = { isStarted = false; StopPlaybackAction(this).invoke() }

        lifecycleScope.launch(Dispatchers.IO) { InitMessageTonePlayerCoroutine(this@AbstractConversationActivity).invoke(this) }
        resetSendMode()
        updateSendEnabled()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The subclass knows its conversation once its onResume has run.
        refreshMessageListAndScroll(true)
    }

    override fun onPause() {
        super.onPause()
        if (isStarted) audioPreviewPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        recordingCountdownTimer?.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
        conversationAdapter.release()
    }

    // region LIST

    /**
     * Reads the conversation again and shows it; scrollToUnread opens it at
     * [initialScrollPosition] (the first unread message) rather than at the end.
     */
    fun refreshMessageListAndScroll(scrollToUnread: Boolean) {
        val messages = messageList
        conversationAdapter.firstUnreadId = messages.firstOrNull { !it.outgoing && !it.group_event && it.read_time == null }?.id
        conversationAdapter.setMessages(messages)
        val position = if (scrollToUnread) initialScrollPosition else null
        recyclerView.scrollToPosition(position ?: (conversationAdapter.itemCount - 1).coerceAtLeast(0))
    }

    /** Shows the conversation as stored, after a send finished or failed. */
    fun refreshUi() = refreshMessageListAndScroll(false)

    /** Shows what the adapter holds now, following the newest message unless the user scrolled up. */
    fun refreshConversationList() {
        conversationAdapter.notifyDataSetChanged()
        if (!isScrolling && !isScrolledUp) scrollToBottom()
    }

    fun scrollToBottom() {
        val last = conversationAdapter.itemCount - 1
        if (last >= 0) recyclerView.scrollToPosition(last)
        newMessageCount = 0
        unreadMessages = 0
        moveToNewMessage.visibility = View.GONE
        isScrolledUp = false
        isAtBottom = true
    }

    /** Goes to the newest message once the list has laid out what was just added. */
    open fun scrollToBottomDelayed() {
        recyclerView.postDelayed({ scrollToBottom() }, 200)
    }

    /** Touching the compose field while away from the end brings the newest message back. */
    fun scrollToBottomIfNeeded() {
        if (isScrolledUp) scrollToBottom()
    }

    open fun addScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isAtBottom = conversationLayoutManager.findLastCompletelyVisibleItemPosition() >=
                        conversationAdapter.itemCount - 1
                    isScrolledUp = !isAtBottom
                    if (isAtBottom) {
                        unreadMessages = 0
                        moveToNewMessage.visibility = View.GONE
                    }
                }
            }
        })
    }

    /** Tells the sender that an incoming message was read, and stores that it was. */
    fun sendReadReceipt(message: Message2) {
        if (message.outgoing || message.read_time != null) return
        message.read_time = java.util.Date()
        messageRepository.updateAll(message)
        if (!featureConfig.isReadReceiptsEnabled()) return
        val to = message.related_jid ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            mailerService.sendReadReceipt(to, message.packet_id, "chat")
        }
    }

    /** A tap on a quote: the list goes to the message that was replied to. */
    override fun scrollToMessage(message: Message2) {
        val parent = messageRepository.getMessageByCorrelationId(message.threadId) ?: return
        val position = conversationAdapter.messages.indexOfFirst { it.correlation_id == parent.correlation_id }
        if (position >= 0) {
            recyclerView.scrollToPosition(position)
            conversationAdapter.highlightedMessage = conversationAdapter.messages[position]
        }
    }

    // endregion

    // region SELECTION

    override fun onMessageLongClick(message: Message2) {
        if (message.group_event) return
        if (!isSelectionMode) {
            isSelectionMode = true
            updateComposeState()
        }
        conversationAdapter.toggleSelection(message)
        onMessageSelectionToggled(message)
    }

    override fun onMessageClicked(message: Message2) {
        if (!isSelectionMode) return
        conversationAdapter.toggleSelection(message)
        if (conversationAdapter.selectionCount() == 0) {
            isSelectionMode = false
            updateComposeState()
        }
        onMessageSelectionToggled(message)
    }

    /** The selection changed; the title shows how many messages are selected. */
    open fun onMessageSelectionToggled(selectedMessageItem: Message2?) {
        val count = conversationAdapter.selectionCount()
        supportActionBar?.subtitle = if (isSelectionMode && count > 0) count.toString() else null
        invalidateOptionsMenu()
    }

    /** Brings the compose bar and the rows in line with [isSelectionMode]. */
    open fun updateComposeState() {
        conversationAdapter.isSelecting = isSelectionMode
        composeText.isEnabled = !isSelectionMode
        if (isSelectionMode) chooser.visibility = View.INVISIBLE
        else supportActionBar?.subtitle = null
    }

    fun getSingleSelectedMessage(): Message2? = conversationAdapter.selectedItems.singleOrNull()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (isSelectionMode) {
            val single = getSingleSelectedMessage()
            menu.findItem(R.id.info)?.isVisible = single != null && single.outgoing
            menu.findItem(R.id.export)?.isVisible = (featureConfig.isIManageEnabled() || single?.attachment_id != null) &&
                featureConfig.getBoolean("allow_exports", true)
            menu.findItem(R.id.reply)?.isVisible = menu.findItem(R.id.reply)?.isVisible == true && single != null
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (!isSelectionMode) return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.reply -> getSingleSelectedMessage()?.let { onMessageReplyRequested(it) }
            R.id.forward -> forwardMessages()
            R.id.copy -> copyMessages()
            R.id.burn -> burnMessages()
            R.id.info -> getSingleSelectedMessage()?.let {
                startActivity(Intent(this, MessageInfoActivity::class.java).putExtra("PACKET_ID", it.packet_id))
            }
            R.id.export -> if (featureConfig.isIManageEnabled()) exportToIManage() else exportAttachment()
            else -> return super.onOptionsItemSelected(item)
        }
        if (item.itemId != R.id.info) endSelection()
        return true
    }

    private fun endSelection() {
        isSelectionMode = false
        updateComposeState()
        optionsMenu?.let { onCreateOptionsMenu(it) }
    }

    /** Reply to the message: it is quoted above the compose field until sent or closed. */
    open fun onMessageReplyRequested(message: Message2) = onReplyClicked(message)

    open fun onReplyClicked(message: Message2) {
        replyService.text = message.correlation_id
        replyPreviewLayout.visibility = View.VISIBLE
        replyCloseIcon.visibility = View.VISIBLE
        findViewById<TextView>(R.id.reply_preview_text).text = message.body
        composeText.requestFocus()
    }

    fun hideReplyPreview() {
        replyPreviewLayout.visibility = View.GONE
        replyCloseIcon.visibility = View.GONE
        editingMessage = null
    }

    /** Sends the selected messages to other conversations. */
    open fun forwardMessages() {
        val ids = conversationAdapter.selectedItems.mapNotNull { it.id }.toLongArray()
        if (ids.isEmpty()) return
        forwardLauncher.launch(Bundle().apply {
            putLongArray("EXTRA_MSG_IDS", ids)
            putString("EXTRA_CURRENT_JID", currentJid)
        })
    }

    private fun copyMessages() {
        val text = conversationAdapter.selectedItems.mapNotNull { it.body }.joinToString("\n")
        // Copying out of a conversation is allowed only when the server permits it.
        if (featureConfig.getBoolean("allow_text_copy_paste", false)) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("msgToCopy", text))
        }
    }

    /**
     * Burns the selected messages here and on the other side: a group message by its correlation id, which every
     * member's copy carries; a one-to-one message by the packet id of each device's copy (the id of its stanza).
     */
    open fun burnMessages() {
        for (message in conversationAdapter.selectedItems.toList()) {
            val correlationId = message.correlation_id ?: continue
            val copies = if (message.group_jid != null) listOf(correlationId to message.group_jid)
                else messageRepository.getMessagesByCorrelationId(correlationId).map { it.packet_id to it.related_jid }
            for ((burnId, to) in copies) {
                val burn = BurnExtension.Builder().apply {
                    burnType = if (message.group_jid != null) "groupchat_message" else "message"
                    id = burnId
                }.build()
                lifecycleScope.launch(Dispatchers.IO) {
                    burnManager.sendBurnStanza(burn, to ?: currentJid, message.group_jid)
                }
            }
            messageRepository.deleteByCorrelationId(correlationId)
            conversationAdapter.removeMessage(message)
        }
    }

    /** With iManage on, the selected messages are exported into iManage, as the contact and group screens export a chat. */
    private fun exportToIManage() {
        val ids = conversationAdapter.selectedItems.mapNotNull { it.id }.toLongArray()
        if (ids.isNotEmpty()) startActivity(Intent(this, IManageHostActivity::class.java).putExtra("SELECTED_MSG_IDS", ids))
    }

    /** Saves the selected message's attachment where the user picks. */
    private fun exportAttachment() {
        val attachment = getSingleSelectedMessage()?.attachment ?: return
        viewModel.attachment = attachment
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(attachment.mime)
            .putExtra(Intent.EXTRA_TITLE, exportUtils.fileName(attachment))
        startActivityForResult(intent, REQUEST_EXPORT)
    }

    // endregion

    // region COMPOSE AND SEND

    private fun onActionButtonClicked() {
        when (sendMode) {
            0 -> sendMessage()
            2 -> submitEdit()
            else -> if (isRecording) SendMessageClickListener(this).onClick(actionButtonLayout) else startAudioRecording()
        }
    }

    /** The send button: an edit is saved, anything else goes out as a new message. */
    open fun sendMessage() {
        if (editingMessage != null) submitEdit() else sendText(false)
    }

    /** Sends the written text; ignoreEmpty sends it as a critical message (confirmed by the user). */
    fun sendText(ignoreEmpty: Boolean) = sendComposedMessage(ignoreEmpty)

    /** Sends the compose field's text as a new message and empties the field. */
    open fun sendComposedMessage(isDisappearing: Boolean) {
        val text = composeText.text.toString().trim()
        if (text.isEmpty()) return
        sendTextMessage(text, isDisappearing)
        composeText.setText("")
        resetComposer()
    }

    /** Sends text to this conversation, as a reply when one is being written. */
    open fun sendTextMessage(message: String, isDisappearing: Boolean) {
        val replyThreadId = if (replyService.hasText()) replyService.text.also { replyService.text = null } else null
        EventBus.getDefault().post(
            MessageRequests.SendMessageRequest(
                arrayListOf(currentJid), message, null, null, null, null, null, null, null, false, null, null,
                null, replyThreadId, false, null, null, isDisappearing, null
            )
        )
    }

    /** Saves the edit of [editingMessage]. */
    fun submitEdit() = sendTrimmedText()

    open fun sendTrimmedText() {
        val text = composeText.text.toString().trim()
        val message = editingMessage
        if (text.isNotEmpty() && message != null && text != message.body) sendEdit(text, message)
        composeText.setText("")
        hideReplyPreview()
        resetComposer()
    }

    /** Sends the new text of an edited message; the request names the message by correlation id. */
    open fun sendEdit(editedMessage: String, message: Message2) {
        message.body = editedMessage
        message.edited = true
        message.editedTime = java.util.Date()
        messageRepository.updateAll(message)
        EventBus.getDefault().post(MessageRequests.EditingEvent(message))
        EventBus.getDefault().post(
            MessageRequests.SendMessageRequest(
                arrayListOf(currentJid), editedMessage, null, null, null, null, null, null, null, false, null,
                null, null, null, false, null, message.correlation_id, false, null
            )
        )
    }

    /** Puts the message's text in the compose field to be edited. */
    fun startEditing(message: Message2) {
        editingMessage = message
        composeText.setText(message.body)
        composeText.setSelection(composeText.length())
        enterEditMode()
    }

    fun enterEditMode() {
        sendMode = 2
        actionImage.setImageResource(R.drawable.ic_send)
    }

    fun resetSendMode() {
        sendMode = if (composeText.text.isNullOrBlank()) 1 else 0
        actionImage.setImageResource(if (sendMode == 0) R.drawable.ic_send else R.drawable.ic_mic)
        actionButtonLayout.background = AppCompatResources.getDrawable(
            this, if (sendMode == 0) R.drawable.bg_positive_round_button else R.drawable.bg_pause_round_button
        )
    }

    /** After a send: the bar offers recording again. */
    fun resetComposer() {
        editingMessage = null
        resetSendMode()
        updateSendEnabled()
        scrollToBottomDelayed()
    }

    fun updateSendEnabled() {
        actionButtonLayout.isEnabled = !isSelectionMode
        cameraButton.visibility = if (composeText.text.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    /** The user typed in the compose field; a one-to-one screen tells the contact. */
    open fun initCustomViews() {}

    open fun onEditStateChanged() {}

    // endregion

    // region ATTACHMENTS

    fun toggleChooser() {
        chooser.visibility = if (chooser.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    fun hideAttachmentMenu() {
        chooser.visibility = View.INVISIBLE
    }

    /** The gallery choice of the attachment menu. */
    fun openGallery() {
        dataStore?.setPaused(true)
        onMessageSent()
    }

    /** Opens the gallery picker. */
    open fun onMessageSent() = pickMedia()

    open fun pickMedia() {
        mediaPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        hideAttachmentMenu()
    }

    /**
     * A single picked picture opens in the preview screen to be captioned; anything else is sent
     * as it is.
     */
    private fun onMediaPicked(result: List<Uri>) {
        dataStore?.setPaused(false)
        if (result.isEmpty()) return
        val single = result.singleOrNull()
        if (single != null && AttachmentUtils.isImage(FileService.getMimeType(single))) {
            startActivity(
                Intent(this, CameraActivity::class.java)
                    .putExtra("IMAGE", single)
                    .putExtra("IS_GIF", FileService.isGifMime(FileService.getMimeType(single)))
                    .putExtra("EXTRA_CONTACT_JID", currentJid)
                    .putExtra("TAKEN_VIA_CAMERA", false)
            )
        } else {
            result.forEach { onAttachmentSelected(it) }
        }
        refreshConversationList()
    }

    private fun onFileChosen() {
        hideAttachmentMenu()
        if (!permissionService.hasFilePermissions()) {
            PermissionDialog.show(this, arrayListOf("FILE_STORAGE"), StoragePermissionCallback(this))
        } else {
            dataStore?.setPaused(true)
            openFilePicker()
        }
    }

    private fun onLocationChosen() {
        hideAttachmentMenu()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            PermissionDialog.show(this, arrayListOf("LOCATION"), LocationPermissionCallback(this))
        } else {
            dataStore?.setPaused(true)
            startActivityForResult(Intent(this, LocationActivity::class.java), REQUEST_LOCATION)
        }
    }

    /** The document picker, for several files; the first time with a word on what happens. */
    fun openFilePicker() {
        if (featureConfig.getBoolean("has_been_shown_multi_attachment_dialog", false)) {
            AttachmentUtils.openFileChooserMultiAttachment(this, REQUEST_FILES)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.attach_files)
            .setMessage(R.string.multi_attachment_info)
            .setPositiveButton(R.string.OK, AttachmentDialogClickListener(this))
            .create().apply { setOnShowListener(AlertDialogShowListener(this, this@AbstractConversationActivity)) }
            .show()
    }

    /** A picked or recorded file goes to this conversation. */
    open fun onAttachmentSelected(result: Uri?) {
        sendFile(result)
    }

    /** Stores the file encrypted and sends it to this conversation. */
    open fun sendFile(uri: Uri?) {
        if (uri == null) return
        fileService.sendFile(uri, currentJid) { EventBus.getDefault().post(it) }
            .observe(this) { result ->
                if (result == FileService.SendResult.TOO_LARGE) {
                    Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_SHORT).show()
                }
                refreshUi()
            }
    }

    /** The camera: a picture or video taken for this conversation. */
    open fun onAudioRecordStopped() = openCapture()

    open fun openCapture() {
        startActivity(Intent(this, CaptureActivity::class.java).putExtra("JID", currentJid))
    }

    private fun onPermissionsResult(result: Map<String, Boolean>) {
        if (result.isEmpty() || result.containsValue(false)) {
            Timber.w("Not every permission was granted: %s", result)
            return
        }
        when {
            result.containsKey(Manifest.permission.CAMERA) -> {
                dataStore?.setPaused(true)
                onAudioRecordStopped()
            }
            result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                dataStore?.setPaused(true)
                startActivityForResult(Intent(this, LocationActivity::class.java), REQUEST_LOCATION)
            }
            result.containsKey(Manifest.permission.RECORD_AUDIO) -> startAudioRecording()
            else -> {
                dataStore?.setPaused(true)
                openFilePicker()
            }
        }
    }

    /**
     * The results of the screens this one opened for a result: files (several asks first), a
     * location (sent as its map link) and the document an attachment is exported to.
     */
    fun handleActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, jid: String) {
        dataStore?.setPaused(false)
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_FILES -> {
                val clipData = data.clipData
                if (clipData != null && clipData.itemCount > 1) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.send_files_confirm, minOf(clipData.itemCount, MAX_PICKED)))
                        .setPositiveButton(R.string.send, ClipDataUriAdder(clipData, this))
                        .setNegativeButton(R.string.cancel, null)
                        .create().apply { setOnShowListener(DialogButtonColorizer(this, this@AbstractConversationActivity)) }
                        .show()
                } else {
                    onAttachmentSelected(clipData?.getItemAt(0)?.uri ?: data.data)
                }
            }
            REQUEST_LOCATION -> data.getStringExtra("RESULT_URL")?.let {
                Timber.i("Sending a location to %s", jid)
                sendTextMessage(it, false)
            }
            REQUEST_EXPORT -> {
                val attachment = viewModel.attachment ?: return
                val target = data.data ?: return
                lifecycleScope.launch(Dispatchers.IO) {
                    val file = fileService.getAttachmentFile(attachment) ?: return@launch
                    contentResolver.openOutputStream(target)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                    file.delete()
                }
                viewModel.attachment = null
            }
        }
    }

    // endregion

    // region VOICE MESSAGES

    fun startAudioRecording() {
        if (!permissionService.hasCallPermissions()) {
            locationPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        try {
            AudioHelper.startRecording(this)
        } catch (e: IOException) {
            Timber.e(e, "Could not start recording")
            return
        }
        isRecording = true
        recordBar.value.visibility = View.VISIBLE
        finishAudioRecord.value.visibility = View.VISIBLE
        audioPreviewLayout.value.visibility = View.GONE
        recordingDot.value.startAnimation(AlphaAnimation(1f, 0f).apply {
            duration = 500
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })
        val start = SystemClock.elapsedRealtime()
        recordingElapsed = 0
        recordingCountdownTimer = CancelableTimer(this).apply {
            scheduleAtFixedRate(timerTask {
                recordingElapsed = SystemClock.elapsedRealtime() - start
                runOnUiThread(ElapsedTimeRunnable(this@AbstractConversationActivity))
            }, 0, 1000)
        }
    }

    fun stopRecording() {
        if (isRecording) AudioHelper.stopRecording(this)
        isRecording = false
        recordingCountdownTimer?.cancel()
        recordingCountdownTimer = null
        recordingDot.value.clearAnimation()
        if (isStarted) audioPreviewPlayer.pause()
        recordBar.value.visibility = View.GONE
    }

    /**
     * The recording has stopped (MultiActionClickListener shows the preview bar): the voice
     * message can be listened to before it is sent.
     */
    fun showRecordingPreview() {
        isRecording = false
        recordingCountdownTimer = null
        audioPreviewPlayer.uri = AudioHelper.getRecordingUri(this)
        recordingPreviewDuration.text = android.text.format.DateUtils.formatElapsedTime(
            TimeUnit.MILLISECONDS.toSeconds(recordingElapsed)
        )
        playPauseButton.setImageResource(R.drawable.ic_play_light)
        playPauseButton.setOnClickListener(PlayPauseClickListener(this, 1))
    }

    private fun discardRecording() {
        stopRecording()
        AudioHelper.fileName?.let { java.io.File(filesDir, it).delete() }
    }

    // endregion

    // region EVENT BUS (see EventSubscriberIndex)

    /** A message of this conversation was stored or its receipts changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.NamedAction) {
        if (event.first != currentJid) return
        messageRepository.findByPacketId(event.second)?.let { conversationAdapter.updateMessage(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.ConversationDelete) {
        conversationAdapter.removeMessage(event.conversation)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.ConversationArchive) {
        conversationAdapter.updateMessage(event.conversation)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(editingEvent: MessageRequests.EditingEvent) {
        editingEvent.message?.let { conversationAdapter.updateMessage(it) }
    }

    /** Text handed to the open conversation (shared into it): it goes in the compose field. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.TextMessage) {
        if (!event.text.isNullOrEmpty()) composeText.setText(event.text)
    }

    /** A message burned. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LongHolder) = refreshMessageListAndScroll(false)

    /** A conversation burned. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NotifyEvent) = refreshMessageListAndScroll(false)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentEvents.AttachmentUploading) = conversationAdapter.refreshItems()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentEvents.AttachmentUploaded) {
        event.messages.forEach { conversationAdapter.updateMessage(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRequests.SyncMarker) = refreshMessageListAndScroll(false)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AttachmentEvents.AttachmentDownloadFail) {
        Toast.makeText(this, R.string.file_load_failed, Toast.LENGTH_SHORT).show()
        conversationAdapter.refreshItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearAction) = refreshMessageListAndScroll(false)

    /** A message was stored: with one, it is shown; without, the conversation is read again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessageQueued(event: MessageRequests.ConversationUpdate) {
        val message = event.conversation
        if (message == null) {
            refreshMessageListAndScroll(false)
            return
        }
        // A one-to-one message is shown by SingleConversationActivity's own ConversationUpdate handler.
        if (message.group_jid != currentJid) return
        conversationAdapter.addMessage(message)
        refreshConversationList()
    }

    /** A message we sent was stored: it shows at the end. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(messageQueued: MessageRequests.MessageQueued) {
        val message = messageQueued.message ?: return
        val ours = if (message.group_jid != null) message.group_jid == currentJid
            else message.handle == currentJid || message.related_jid == currentJid
        if (!ours) return
        conversationAdapter.addMessage(message)
        refreshConversationList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AttachmentEvents.AttachmentDataReceived) = conversationAdapter.refreshItems()

    // endregion

    /** Sets the name in the action bar's custom view. */
    fun setActionBarTitle(title: String) {
        supportActionBar?.customView?.findViewById<TextView>(R.id.titleTextView)?.text = title
    }

    /** Sets the line under the name in the action bar's custom view. */
    override fun setSubtitle2(subtitle: String?) {
        supportActionBar?.customView?.findViewById<TextView>(R.id.onlineStatusView)?.text = subtitle
    }

    fun requestCallPermissions() = permissionService.requestCallPermissions(this)

    /** Starts a call with the conversation (the call button). */
    open fun setupBottomBar() {}

    companion object {
        const val REQUEST_FILES = 12
        const val REQUEST_LOCATION = 13
        const val REQUEST_EXPORT = 33446
        const val MAX_PICKED = 5
    }
}
