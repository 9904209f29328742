/*
 * Runs the broadcast post editor. onCreate reads the channel jid and, for a non-negative post id,
 * fills the fields from the stored post. Each attachment source (camera, gallery, file, location)
 * ends in a result callback, and every attached uri passes through attach, which keeps one uri in
 * mediaUri and in the preview adapter. dataStore is paused before leaving for the camera or
 * gallery, and the gallery, storage and activity-result callbacks unpause it. handlePostAction
 * checks the title and connection, inserts or updates the BroadcastMessage, posts an
 * AttachmentUpload event with any attachment, and closes the screen.
 */
package com.fenvotor.saltim.ui.activities

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachments.FileService
import app.ui.callbacks.ActionClickListener
import app.ui.callbacks.BroadcastAttachmentClickListener
import app.ui.callbacks.BroadcastPublishClickListener
import app.ui.callbacks.BroadcastTouchListener
import app.ui.callbacks.CameraPermissionRequest
import app.ui.callbacks.FilePickerClickListener
import app.ui.callbacks.GalleryPermissionClickListener
import app.ui.callbacks.NewBroadcastPostActivityBase
import app.ui.callbacks.PermissionResultCallback
import app.ui.callbacks.SeverityArrowAnimator
import app.xmpp.support.LocalUserIdentity
import broadcast.BroadcastMessageService.Companion.severityIconRes
import broadcast.BroadcastMessageService.Companion.severityName
import calls.events.actions.MessageRequests
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.viewmodel.NewBroadcastPostActivityViewModel
import org.greenrobot.eventbus.EventBus
import permissions.PermissionService
import repositories.GroupRepository
import timber.log.Timber
import ui.dialogs.PermissionDialog
import java.util.Date

/**
 * Writes a post to a broadcast channel (EXTRA_JID), or changes one (EXTRA_BC_ID): a title, a text,
 * a severity (announcement, warning, alert) and an attachment (picture from the camera or gallery,
 * a file or a location). Publishing stores the post and sends it to the channel.
 */
class NewBroadcastPostActivity : NewBroadcastPostActivityBase() {

    /**
     * lateinit: capturePhoto reads permissionService and attach reads fileService, so either call
     * throws UninitializedPropertyAccessException if the field is not set first.
     */
    lateinit var permissionService: PermissionService
    lateinit var fileService: FileService
    lateinit var repo: GroupRepository

    val viewModel by viewModels<NewBroadcastPostActivityViewModel>()

    lateinit var etTitle: EditText
    lateinit var etDescription: EditText
    lateinit var postButton: Button
    lateinit var severityArrow: ImageView
    lateinit var chooser: View
    private lateinit var severityText: TextView
    private lateinit var mediaRecycler: RecyclerView

    /** The attachment's preview list; one item at most. */
    var mediaAdapter: MediaAdapter? = null

    /** The attachment of the post. */
    var mediaUri: Uri? = null

    /** The picture taken or picked for the post. */
    var capturePhoto: Uri? = null

    /** The picture the gallery returned. */
    var openGalleryPicker: Uri? = null
    /**
     * The attachment's display name, set by attach from fileService; the preview row shows it in
     * place of the uri's last path segment, and it goes into the upload event.
     */
    var mFileName: String? = null
    var mLocalPath: String? = null

    /**
     * Severity index, stepped by nextSeverity and stored on the post; its label and icon come from
     * severityName and severityIconRes.
     */
    var severity = 0
    /**
     * Set by animateSeverityArrow along with the arrow's target rotation.
     */
    var severityExpanded = false

    /** The post being changed, when one is. */
    var editingMessageId: Long? = null
    /**
     * From EXTRA_JID and may be null; it is copied onto new posts and passed to the camera under
     * "JID".
     */
    var groupJid: String? = null

    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultCallback(this))

    /**
     * The gallery opens only when the result is non-empty and every requested permission was
     * granted. Unpausing comes first, so a denial also unpauses.
     */
    val storageLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            dataStore?.setPaused(false)
            if (result.isNotEmpty() && !result.containsValue(false)) launchGallery()
        }

    /**
     * uri is null when the user leaves the picker without choosing; then nothing is attached, but
     * dataStore is still unpaused.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        dataStore?.setPaused(false)
        if (uri != null) {
            openGalleryPicker = uri
            attach(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_broadcast_post)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        etTitle = findViewById(R.id.post_title_input)
        etDescription = findViewById(R.id.post_description_input)
        postButton = findViewById(R.id.post_button)
        severityArrow = findViewById(R.id.severity_arrow)
        severityText = findViewById(R.id.severity_text)
        chooser = findViewById(R.id.attachment_options)
        mediaRecycler = findViewById(R.id.post_media)

        groupJid = intent.getStringExtra(EXTRA_JID)
        // getLongExtra returns -1 when the extra is absent, and takeIf turns any negative id into
        // null. So no extra → -1 → null → a new post, while id 7 edits post 7.
        editingMessageId = intent.getLongExtra(EXTRA_BC_ID, -1L).takeIf { it >= 0 }

        // The preview list scrolls horizontally; attach keeps it to one item.
        mediaAdapter = MediaAdapter()
        mediaRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mediaRecycler.adapter = mediaAdapter

        findViewById<View>(R.id.severity_layout).setOnTouchListener(BroadcastTouchListener(this))
        findViewById<View>(R.id.severity_layout).setOnClickListener { nextSeverity() }
        // The attach button toggles the options panel; each option hides it again through
        // hideAttachmentOptions.
        findViewById<View>(R.id.attach_button).setOnClickListener { chooser.visibility = if (chooser.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        findViewById<View>(R.id.attach_camera).setOnClickListener(ActionClickListener(this, 0))
        findViewById<View>(R.id.attach_gallery).setOnClickListener(GalleryPermissionClickListener(this))
        findViewById<View>(R.id.attach_file).setOnClickListener(FilePickerClickListener(this))
        findViewById<View>(R.id.attach_location).setOnClickListener(BroadcastAttachmentClickListener(this, 0))
        postButton.setOnClickListener(BroadcastPublishClickListener(this))

        // If load finds no row, the fields stay empty and severity stays 0; a stored null severity
        // also gives 0.
        editingMessageId?.let { id ->
            AppDatabase.getBroadcastMessageDao().load(id)?.let {
                etTitle.setText(it.headline)
                etDescription.setText(it.description)
                severity = it.severity ?: 0
            }
        }
        // Called after the stored severity is applied, so the label matches the loaded post; for a
        // new post it shows severity 0.
        showSeverity()
    }

    /** Takes a picture for the post, once the camera may be used. */
    fun capturePhoto() {
        // The options panel is hidden first. Without camera permission only the dialog is shown,
        // and the camera is not opened from here.
        hideAttachmentOptions()
        if (permissionService.hasCameraPermission()) openCamera(groupJid)
        else PermissionDialog.show(this, arrayListOf("CAMERA"), CameraPermissionRequest(this))
    }

    /** The camera screen, returning the picture here. */
    fun openCamera(jid: String?) {
        // The matching unpause is in onActivityResult, which runs whatever the result code.
        dataStore?.setPaused(true)
        // The result comes back to onActivityResult under REQUEST_CAPTURE.
        startActivityForResult(
            Intent(this, CaptureActivity::class.java).putExtra("JID", jid).putExtra("RETURN_RESULT", true),
            REQUEST_CAPTURE
        )
    }

    fun launchGallery() {
        dataStore?.setPaused(true)
        hideAttachmentOptions()
        // ImageAndVideo offers both pictures and videos; the choice arrives in galleryLauncher.
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }

    /** Before the storage permissions are asked for, the lock screen is held off. */
    fun prepareStorageRequest() {
        dataStore?.setPaused(true)
    }

    fun hideAttachmentOptions() {
        chooser.visibility = View.GONE
    }

    /** A tap on the attachment preview: the attachment is taken off the post. */
    fun onAvatarClicked() {
        // Only the attachment uris and the preview are cleared; openGalleryPicker and mFileName
        // keep their values until the next attach.
        mediaUri = null
        capturePhoto = null
        mediaAdapter?.resetItems()
        mediaAdapter?.notifyDataSetChanged()
    }

    fun animateSeverityArrow(expand: Boolean) {
        severityExpanded = expand
        // Starts from the arrow's current rotation rather than a fixed angle, so a reversal midway
        // turns back from where it is: 180° when expanded, 0° when collapsed, over 200 ms.
        ValueAnimator.ofFloat(severityArrow.rotation, if (expand) 180f else 0f).apply {
            duration = 200
            addUpdateListener(SeverityArrowAnimator(this@NewBroadcastPostActivity))
        }.start()
    }

    private fun nextSeverity() {
        // Cycles 0 → 1 → 2 → 0. A loaded value outside that range, such as 5, becomes 6 % 3 = 0 on
        // the next tap.
        severity = (severity + 1) % 3
        showSeverity()
    }

    private fun showSeverity() {
        severityText.text = severity.severityName()
        // The icon goes at the start edge of the label, with no other compound drawables.
        severityText.setCompoundDrawablesRelativeWithIntrinsicBounds(severity.severityIconRes(), 0, 0, 0)
    }

    /** A preview of the picture's thumbnail bytes. */
    fun attachThumbnail(thumbnail: ByteArray?) {
        // Wrapped in runOnUiThread so callers may be on any thread; Glide decodes the bytes into
        // post_thumbnail.
        runOnUiThread { Glide.with(this).load(thumbnail).into(findViewById(R.id.post_thumbnail)) }
    }

    /**
     * Clearing the adapter before adding makes the preview hold exactly this uri; a second
     * attachment replaces the first.
     */
    private fun attach(uri: Uri) {
        mediaUri = uri
        mFileName = fileService.getDisplayName(uri)
        mediaAdapter?.resetItems()
        mediaAdapter?.uris?.add(uri)
        mediaAdapter?.selectedUri = uri
        mediaAdapter?.notifyDataSetChanged()
    }

    /** Posting needs the connection; without it the user is told and nothing is sent. */
    fun enforceConnected(): Boolean {
        val connected = com.fenvotor.saltim.receivers.ConnectionReceiver.NetworkChecker.isConnected(this)
        if (!connected) Toast.makeText(this, R.string.cannot_perform_while_offline, Toast.LENGTH_SHORT).show()
        return connected
    }

    /**
     * Stores the post (a new one, or the changed one for "Update") and sends it to the channel,
     * with its attachment when it has one; the screen then closes.
     */
    fun handlePostAction(label: String) {
        // A null or blank title trims to empty and returns with a toast before the connection
        // check, so nothing is stored or sent.
        val title = etTitle.text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) {
            Toast.makeText(this, getString(R.string.broadcasts_must_have_a_title), Toast.LENGTH_SHORT).show()
            return
        }
        if (!enforceConnected()) return
        val dao = AppDatabase.getBroadcastMessageDao()
        // If the edited id no longer has a row, a new post is built instead of failing. A new post
        // gets a fresh packetId and a separate fresh correlationId.
        val existing = editingMessageId?.let { dao.load(it) }
        val post = existing ?: BroadcastMessage().apply {
            packetId = Message2.getNewPacketId()
            correlationId = Message2.getNewPacketId()
            groupJid = this@NewBroadcastPostActivity.groupJid
            outgoing = true
            createdAt = Date()
            sender = LocalUserIdentity.jid
            sender_name = LocalUserIdentity.alias
        }
        // These fields are overwritten on new and existing posts alike; type takes the action's
        // label.
        post.headline = title
        post.description = etDescription.text?.toString()?.trim()
        post.severity = severity
        post.type = label
        // An existing row is updated in place; only a newly built post is inserted.
        if (existing != null) dao.update(post) else dao.insert(post)
        Timber.i("[BROADCAST] %s post %s to %s", label, post.correlationId, post.groupJid)
        // The event is posted even without an attachment, with null uri and mime type. Sending is
        // left to the event's subscribers.
        val uri = mediaUri
        EventBus.getDefault().post(
            MessageRequests.AttachmentUpload(post, uri, mFileName, uri?.let { FileService.getMimeType(it) }, post.description)
        )
        // The screen closes right after posting the event and does not wait for the upload.
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Unpausing comes before the result check, so a cancelled or empty result still unpauses.
        dataStore?.setPaused(false)
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            // The image uri is preferred over the video uri. capturePhoto records whichever one
            // was attached.
            REQUEST_CAPTURE -> (data.getParcelableExtra<Uri>("extra_image_uri") ?: data.getParcelableExtra("extra_video_uri"))
                ?.let { capturePhoto = it; attach(it) }
            REQUEST_FILE -> data.data?.let { attach(it) }
            // The link is appended on a new line, or becomes the whole text when the description
            // is empty. For example, "Meet here" becomes "Meet here\n<link>".
            REQUEST_LOCATION -> data.getStringExtra("RESULT_URL")?.let {
                val text = etDescription.text?.toString().orEmpty()
                etDescription.setText(if (text.isEmpty()) it else "$text\n$it")
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Connection changes need no action on this screen; enforceConnected checks the connection
     * when posting.
     */
    override fun onConnectionEstablished() {}

    override fun onConnectionLost() {}

    /** The attachment preview: its name, tap to take it off. */
    inner class MediaAdapter : RecyclerView.Adapter<AttachmentViewHolder>() {
        /**
         * Holds at most one uri, since attach resets it before each add.
         */
        val uris = ArrayList<Uri>()
        var selectedUri: Uri? = null

        fun resetItems() {
            uris.clear()
            selectedUri = null
        }

        override fun getItemCount(): Int = uris.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder =
            AttachmentViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_post_attachment, parent, false),
                object : OnItemClickListener {
                    override fun onItemClick() = onAvatarClicked()
                }
            )

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            // mFileName takes precedence, so the row shows the display name when fileService found
            // one.
            holder.name.text = mFileName ?: uris[position].lastPathSegment
            holder.itemView.setOnClickListener { holder.clickListener.onItemClick() }
        }
    }

    interface OnItemClickListener {
        fun onItemClick()
    }

    class AttachmentViewHolder(view: View, val clickListener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.post_attachment_name)
    }

    companion object {
        const val EXTRA_JID = "EXTRA_JID"
        const val EXTRA_BC_ID = "EXTRA_BC_ID"
        /**
         * These request codes are distinct, and onActivityResult matches results on them.
         */
        const val REQUEST_FILE = 12
        const val REQUEST_LOCATION = 13
        const val REQUEST_CAPTURE = 14

        /** Changes the post with id in the channel groupJid. */
        fun start(context: Context, id: Long, groupJid: String?) {
            // Both extras are set; an id below 0 opens the screen as a new post for that channel.
            context.startActivity(
                Intent(context, NewBroadcastPostActivity::class.java).putExtra(EXTRA_BC_ID, id).putExtra(EXTRA_JID, groupJid)
            )
        }
    }
}
