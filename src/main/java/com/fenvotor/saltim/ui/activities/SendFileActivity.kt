/*
 * Lets the user pick one or more chats and send them either shared text or a file given through
 * the launching intent. onCreate chooses text or file mode from the intent extras and sets up the
 * chat list with search filtering and a live selection count. Pressing send loops over the
 * selected JIDs and builds one request per recipient, which goes to the outgoing handler or onto
 * the EventBus. Upload progress and failure arrive back on this activity as EventBus events, so it
 * must stay registered until destroyed. Once every recipient has been handled, openNextScreen
 * picks where to go and closes the activity after a short delay.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.github.clans.fab.FloatingActionButton
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentEvents
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.main.MainActivity
import app.broadcast.ChatListAdapter
import app.broadcast.SelectableContactAdapter
import config.PortalConfig
import app.attachments.FileService
import app.groupsync.KeyBackupRecipientResolver
import app.velvator.OutgoingVelvatorHandler
import app.attachments2.MessageRepository
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupRepository
import calls.events.actions.MessageRequests.SendMessageRequest
import app.ui.callbacks.SendFileActivityBase
import app.ui.callbacks.ShareMode
import app.ui.callbacks.TextSwitcherViewFactory
import app.ui.callbacks.UrlExpandCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.inject.Inject

/**
 * Acts as its own click listener for the send button and as the adapter's selection listener; the
 * selection count shown on screen comes from the separate selectionListener object instead.
 */
class SendFileActivity : SendFileActivityBase(),
    View.OnClickListener, SelectableContactAdapter.SelectionListener {

    /**
     * Path of the file to share, taken from the FILE_PATH_TO_SEND extra; once uploads finish, the
     * file at this path is deleted.
     */
    private var filePath: String? = null
    /**
     * Text taken from EXTRA_TEXT; when it is set, shareMode is TEXT and this body goes to every
     * selected JID.
     */
    var sharedText: String? = null

    @Inject
    lateinit internal var preferenceService: PreferenceService

    @Inject
    lateinit internal var outgoingVelvatorHandler: OutgoingVelvatorHandler

    @Inject
    lateinit internal var messageRepository: MessageRepository

    @Inject
    lateinit internal var fileService: FileService

    @Inject
    lateinit internal var contactRepository: ContactRepository

    @Inject
    lateinit internal var groupRepository: GroupRepository

    @Inject
    lateinit internal var groupChatService: KeyBackupRecipientResolver

    private lateinit var contactSelectorAdapter: ChatListAdapter

    private lateinit var sendButton: FloatingActionButton
    private lateinit var contactList: RecyclerView
    private lateinit var selectedParticipantsTextSwitcherLayout: LinearLayout
    private lateinit var selectedParticipantsTextSwitcher: TextSwitcher
    private lateinit var selectedParticipantsString: String

    /**
     * Set in onCreate only when one of the two intent extras is present; onClick reads it, so that
     * lateinit access needs one of them.
     */
    lateinit var shareMode: ShareMode
    /**
     * Counts AttachmentUploading events since the last onResume and is compared with the number of
     * selected JIDs to detect the end of the batch.
     */
    private var uploadedCount = 0


    /**
     * Both adapter selection callbacks only log; the participant count is updated through
     * selectionListener.
     */
    override fun onSelectionChanged() {
        Timber.d("contacts selected changed")
    }

    override fun onSelectionLimitReached(limit: Int) {
        Timber.d("max contacts selected")
    }

    /**
     * The theme must be set before super.onCreate and setContentView so that the inflated views
     * use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.AppHelper.getInstance()
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_file_in)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)
        selectedParticipantsTextSwitcherLayout =
            findViewById(R.id.selected_participants_text_switcher_layout)

        // Only this one portal profile gets a white background behind the selected-participants
        // bar.
        if (PortalConfig.getProfileName() == "ENVESTNET") {
            selectedParticipantsTextSwitcherLayout.setBackgroundColor(getColor(R.color.white))
        }

        selectedParticipantsTextSwitcher =
            findViewById(R.id.selected_participants_text_switcher)
        selectedParticipantsString = getString(R.string.selected_participants)
        // The isRegistered check stops a second registration from throwing if onCreate runs again
        // on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Text wins over a file: when both extras are present, only the text is sent and filePath
        // stays null.
        if (intent?.getStringExtra(Intent.EXTRA_TEXT) != null) {
            sharedText = intent?.getStringExtra(Intent.EXTRA_TEXT)
            shareMode = ShareMode.TEXT
        } else if (intent?.getStringExtra("FILE_PATH_TO_SEND") != null) {
            filePath = intent?.getStringExtra("FILE_PATH_TO_SEND")
            shareMode = ShareMode.FILE
        }

        // The factory must be installed before setText, because a TextSwitcher needs views to show
        // the text; the count starts at (0).
        selectedParticipantsTextSwitcher.setFactory(TextSwitcherViewFactory(this))
        selectedParticipantsTextSwitcher.setText("${selectedParticipantsString} (0)")
        sendButton = findViewById(R.id.send_button)
        sendButton.setOnClickListener(this)
        sendButton.setImageDrawable(
            AppCompatResources.getDrawable(this, R.drawable.ic_send_into)
        )
        contactList = findViewById(R.id.contact_list)
        contactList.layoutManager = LinearLayoutManager(this)
        // The adapter gets the repositories it needs to build its own chat list; selectedJids on
        // this adapter is the source of truth for who receives the share.
        contactSelectorAdapter = ChatListAdapter(
            this,
            null,
            contactRepository,
            groupRepository,
            messageRepository,
            groupChatService
        )
        // The adapter reports selection changes through this callback, which refreshes the "(n)"
        // count in the switcher.
        contactSelectorAdapter.listener = selectionListener
        contactList.adapter = contactSelectorAdapter
    }

    /**
     * Inflates the search menu, styles its close button and text field, and filters the chat list
     * as the query changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_toolbar_contact_select, menu)
        val menuItem = menu.findItem(R.id.menu_search)
        val searchView = menuItem?.actionView as SearchView
        val closeButton =
            searchView.findViewById<ImageView>(androidx.biometric.R.id.search_close_btn)
        closeButton.setImageResource(R.drawable.ic_clear)

        // These lookups walk the SearchView's internal child views by fixed index (0, then 2, then
        // 1, then 0) to reach the autocomplete field, so they depend on that widget's layout.
        val autoCompleteTextView =
            searchView.findViewById<EditText>(androidx.biometric.R.id.search_src_text)

        //set text color of user input
        autoCompleteTextView.setTextColor(resources.getColor(R.color.white))
        autoCompleteTextView.inputType = EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

        // Search bar layout
        val llSearchBar = searchView.getChildAt(0) as LinearLayout
        // Search text box horizontal layout
        val llSearchBarTextView = llSearchBar.getChildAt(2) as LinearLayout
        // Search text linear layout
        val llSearchTextView = llSearchBarTextView.getChildAt(1) as LinearLayout
        // Auto complete text view
        val autoComplete = llSearchTextView.getChildAt(0) as SearchView.SearchAutoComplete
        //set hint
        autoComplete.hint = "${getString(R.string.search)}..."

        // Submitting does nothing special; all filtering happens on each text change.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Rebuilds the full chat list on every keystroke and keeps Contacts and Group2 entries
            // whose lowercased name contains the lowercased query.
            override fun onQueryTextChange(newText: String): Boolean {
                // A fresh list for each change, so the remove branch below only touches entries
                // added earlier in this same pass.
                val conversations: MutableList<Any> = mutableListOf()
                for (b in contactSelectorAdapter.buildChatList()) {
                    if (b is Contact) {
                        if (b.name != null && !b.name.isEmpty()) {
                            // A name that starts with the query also contains it, so the result
                            // depends on the contains check; for example, query "AN" keeps "Dana"
                            // because "dana" contains "an".
                            if (!b.name.lowercase(Locale.getDefault())
                                    .startsWith(newText.lowercase(Locale.getDefault())) &&
                                !b.name.lowercase(Locale.getDefault())
                                    .contains(newText.lowercase(Locale.getDefault()))
                            ) {
                                if (conversations.contains(b))
                                    conversations.remove(b)
                            } else {
                                if (!conversations.contains(b))
                                    conversations.add(b)
                            }
                        }
                    } else if (b is Group2) {
                        if (b.name != null && !b.name.isEmpty()) {
                            if (!b.name.lowercase(Locale.getDefault())
                                    .startsWith(newText.lowercase(Locale.getDefault())) &&
                                !b.name.lowercase(Locale.getDefault())
                                    .contains(newText.lowercase(Locale.getDefault()))
                            ) {
                                if (conversations.contains(b))
                                    conversations.remove(b)
                            } else {
                                if (!conversations.contains(b))
                                    conversations.add(b)
                            }
                        }
                    }
                }
                // When nothing matches, such as the query "zz", the full list is shown instead of
                // an empty one; an empty query matches every named entry, so entries with a null
                // or empty name are hidden then.
                if (conversations.isNotEmpty()) {
                    contactSelectorAdapter.setChats(conversations)
                    contactSelectorAdapter.notifyDataSetChanged()
                } else {
                    contactSelectorAdapter.setChats(contactSelectorAdapter.buildChatList())
                    contactSelectorAdapter.notifyDataSetChanged()
                }
                return false
            }
        })
        return true
    }

    /**
     * Unregisters from EventBus so that no upload events reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Resetting here means uploads counted before the activity went to the background do not count
     * toward the current batch.
     */
    override fun onResume() {
        super.onResume()
        uploadedCount = ZERO_VALUE
    }

    /**
     * Posted by this activity's own file checks below and, judging by the event type, by the
     * upload path; either way the activity closes without opening a conversation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachmentUploadFailed(event: AttachmentEvents.AttachmentUploadFail) {
        Timber.w("Failed to upload attachment; this will be retried later.")
        finish()
    }

    /**
     * Runs once for each AttachmentUploading event; with two recipients, the first event gives 1 <
     * 2 and the second gives 2 >= 2, which deletes the source file and moves on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachmentUploading(event: AttachmentEvents.AttachmentUploading) {
        uploadedCount++
        val totalSelected = contactSelectorAdapter.selectedJids.size
        Timber.d("$uploadedCount of $totalSelected uploading.")
        if (uploadedCount >= totalSelected) {
            // The safe call yields null when filePath is null, as in text mode, and that case also
            // logs a failed delete.
            if (filePath?.let { File(it).delete() } == true) {
                Timber.d("Successfully deleted $filePath.")
            } else {
                Timber.w("Failed to delete $filePath.")
            }

            openNextScreen()
        }
    }

    /**
     * Sends the shared content to each selected JID in turn, choosing the text or file path by
     * shareMode.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.send_button) {
            // With no recipients selected the click is ignored and the screen stays usable.
            if (contactSelectorAdapter.selectedJids.isEmpty()) return
            // Blocks all touches and disables the button so a second tap cannot start another
            // send; the activity is expected to finish afterwards.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            v?.isEnabled = false
            var progress = 0
            // One request per JID, so each recipient gets its own message and, in file mode, its
            // own encryption key.
            for (jid in contactSelectorAdapter.selectedJids) {
                // The FAB shows percentage progress; with 3 recipients it moves to 33, 66, then
                // 100 through integer division.
                progress++
                sendButton?.setProgress(
                    progress * 100 / contactSelectorAdapter.selectedJids.size,
                    true
                )
                if (shareMode == ShareMode.TEXT) {
                    // Text that contains this short map link marker is expanded over HTTP before
                    // sending instead of being sent directly.
                    if (sharedText != null && sharedText!!.contains("maps.app.goo")) {
                        val httpClient = OkHttpClient()
                        // Takes the first whitespace-separated token holding the marker; the
                        // contains check above guarantees such a token exists, so first does not
                        // throw.
                        val link = sharedText!!.split(Regex("\\s+")).first { it.contains("maps.app.goo") }
                        val uriFullFormat =
                            if (link.contains("http")) "http" + link.substringAfter("http") else "https://$link"
                        val getRequest: Request = Request.Builder().url("$uriFullFormat").build()
                        // The request runs asynchronously; the callback gets this activity, the
                        // JID and a flag that is true only for the last recipient.
                        httpClient.newCall(getRequest).enqueue(UrlExpandCallback(this, jid, progress == contactSelectorAdapter.selectedJids.size))
                    } else {
                        // Plain text is sent at once, and after the last recipient the next screen
                        // opens, since no upload events come for text.
                        sendText(jid)
                        if (progress == contactSelectorAdapter.selectedJids.size) {
                            openNextScreen()
                        }
                    }
                } else {
                    val uri: Uri? = Uri.fromFile(File(filePath!!))
                    Timber.v("ALEX-FILE -> Sending file from uri %s", uri)
                    val attachmentBuilder = SendMessageRequest.SendMessageBuilder()

                    // Each failure branch below shows a toast, posts AttachmentUploadFail so that
                    // onAttachmentUploadFailed finishes the activity, and yields null so nothing
                    // is sent.
                    val request = if (uri != null) {
                        val originalMimeType =
                            FileService.getMimeType(uri)
                        if (originalMimeType != null) {
                            // Any MIME type containing "3ga" is sent as "audio/3gpp"; every other
                            // resolved type is passed through unchanged.
                            if (originalMimeType.contains("3ga")) {
                                attachmentBuilder.mimeType = "audio/3gpp"
                            } else {
                                attachmentBuilder.mimeType = originalMimeType
                            }
                            val data = AttachmentUtils.bytesFromUri(uri)
                            // Files over 100,000,000 bytes, or whose bytes cannot be read, take
                            // the too-large branch.
                            if (data != null && data.size <= 100000000) {
                                Timber.d("File details -- Size: ${data.size} bytes Type: ${FileService.getMimeType(uri)}")
                                val filePath: String?
                                val fileNameFound = AttachmentUtils.getFileName(uri)
                                val key = AttachmentUtils.generateKey()

                                // The fixed marker racx is removed from the detected file name to
                                // form the display name sent with the attachment.
                                val shareFileName: String?
                                if (fileNameFound != null) {
                                    val racx = "temp999007111"
                                    shareFileName = fileNameFound.replace(racx, "")
                                } else {
                                    shareFileName = null
                                }

                                // A name with a dot passes the text from its first dot onward,
                                // taken from the unstripped name; for example, "report.pdf" gives
                                // ".pdf". Without a dot, a random UUID string is used instead.
                                if (shareFileName != null && shareFileName.contains(".")) {
                                    filePath = fileService.encryptStreamToFile(
                                        ByteArrayInputStream(data),
                                        AttachmentUtils.getFileName(uri).substring(
                                            AttachmentUtils.getFileName(uri).indexOf(
                                                "."
                                            )
                                        ),
                                        key!!
                                    )
                                } else {
                                    filePath = fileService.encryptStreamToFile(
                                        ByteArrayInputStream(data),
                                        UUID.randomUUID().toString(),
                                        key!!
                                    )
                                }
                                attachmentBuilder.body = ""
                                attachmentBuilder.attachmentUri = uri
                                attachmentBuilder.localPath = filePath
                                // Only video MIME types get a thumbnail, made from the path
                                // returned by encryptStreamToFile; if no bitmap can be made, the
                                // thumbnail is null.
                                val thumb = when {
                                    FileService.isVideoMime(originalMimeType) -> {
                                        val thumbnail =
                                            ThumbnailUtils.createVideoThumbnail(
                                                filePath,
                                                MediaStore.Video.Thumbnails.MINI_KIND
                                            )
                                        if (thumbnail != null)
                                            AttachmentUtils.bitmapToBase64(thumbnail)
                                        else {
                                            Timber.v("thumb is null")
                                            null
                                        }
                                    }
                                    else -> null
                                }
                                // The attachment metadata carries the recipient, the per-send key,
                                // the MIME type, a zero size field, the optional thumbnail and the
                                // display name.
                                attachmentBuilder.addRecipient(jid)
                                attachmentBuilder.attachmentEx =
                                    AttachmentEx(
                                        jid,
                                        key,
                                        null,
                                        originalMimeType,
                                        0L,
                                        thumb,
                                        shareFileName
                                    )
                                attachmentBuilder.attachmentName = shareFileName
                                attachmentBuilder.build()
                            } else {
                                Timber.d("File is too large, will not send.")
                                Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_SHORT)
                                    .show()
                                EventBus.getDefault()
                                    .post(AttachmentEvents.AttachmentUploadFail(10L))
                                null
                            }
                        } else {
                            Timber.d("Cannot resolve file type, will not send.")
                            Toast.makeText(
                                this,
                                "Cannot resolve file type, will not send.",
                                Toast.LENGTH_SHORT
                            ).show()
                            EventBus.getDefault()
                                .post(AttachmentEvents.AttachmentUploadFail(10L))
                            null
                        }
                    } else {
                        Timber.d("File Uri is null, will not send.")
                        Toast.makeText(this, "File Uri is null, will not send.", Toast.LENGTH_SHORT)
                            .show()
                        EventBus.getDefault()
                            .post(AttachmentEvents.AttachmentUploadFail(10L))
                        null
                    }
                    // Requests go through the outgoing handler when that preference is on;
                    // otherwise they are posted to EventBus for another subscriber to send.
                    if (request != null) {
                        if (preferenceService.isVelvatorEnabled) {
                            outgoingVelvatorHandler.send(request)
                        } else {
                            EventBus.getDefault().post(request)
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the switcher to "<label> (n)" whenever the adapter's selection changes, with n the
     * size of selectedJids.
     */
    private val selectionListener = object : ChatListAdapter.ChatListCallback {
        override fun onItemsChanged() {
            Timber.d("Do something")
            val totalSize = contactSelectorAdapter.selectedJids.size

            selectedParticipantsTextSwitcher.setText("${selectedParticipantsString} ($totalSize)")
        }
    }

    /**
     * More than one recipient opens MainActivity; exactly one opens its group or single
     * conversation by JID; none opens nothing. In every case the activity finishes after 1000 ms.
     */
    fun openNextScreen() {
        val totalSelected = contactSelectorAdapter.selectedJids.size
        if (totalSelected > 1) {
            startActivity(Intent(this, MainActivity::class.java))
        } else if (totalSelected == 1) {
            // With a single recipient, an empty JID string opens nothing and the activity still
            // finishes.
            if (contactSelectorAdapter.selectedJids.isNotEmpty()) {
                val jid = contactSelectorAdapter.selectedJids
                val jid2 = jid.first()
                if (jid2.isNotEmpty()) {
                    // The group check on the JID decides which conversation screen receives it as
                    // EXTRA_JID.
                    if (KeyBackupRecipientResolver.isGroupJid(jid2)) {
                        val intent = Intent(this, GroupConversationActivity::class.java)
                        intent.putExtra("EXTRA_JID", jid2)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, SingleConversationActivity::class.java)
                        intent.putExtra("EXTRA_JID", jid2)
                        startActivity(intent)
                    }
                }
            }
        }
        // The delayed finish runs on the main looper whether or not a new screen was started.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1000)
    }

    /**
     * Wraps one JID in a list and sends sharedText as the body with every other request field null
     * or false; a null sharedText is passed through as is.
     */
    fun sendText(jid: String) {
        val jids = arrayListOf(jid)
        val body = sharedText
        // Uses the same routing rule as file requests: the outgoing handler when the preference is
        // enabled, otherwise an EventBus post.
        if (preferenceService.isVelvatorEnabled) {
            outgoingVelvatorHandler.send(
                SendMessageRequest(
                    jids, body, null, null, null, null, null, null, null, false,
                    null, null, null, null, false, null, null, false, null
                )
            )
        } else {
            EventBus.getDefault().post(
                SendMessageRequest(
                    jids, body, null, null, null, null, null, null, null, false,
                    null, null, null, null, false, null, null, false, null
                )
            )
        }
    }

    /**
     * ZERO_VALUE is the value uploadedCount returns to in onResume.
     */
    companion object {
        const val ZERO_VALUE = 0
    }
}
