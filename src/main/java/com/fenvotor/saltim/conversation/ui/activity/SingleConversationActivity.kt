/*
 * Shows a one-to-one conversation with the contact whose JID arrives in the intent extras, and
 * keeps the screen matched to that contact's state. Each resume re-resolves the contact and picks
 * between the normal chat bar and a disabled notice bar: service contacts, missing or hidden
 * contacts, and contacts without message capability each get their own case. The options menu is
 * rebuilt after every selection or compose change, and call items depend on connectivity, settings
 * and capability. The status line under the title switches between typing, online, offline and
 * last active. EventBus events and the view model's typing flag and timers drive it. When the
 * feature flag is on, messages from all of the contact's JIDs are merged into one list.
 */
package com.fenvotor.saltim.conversation.ui.activity

import helpers.CropHelper
import views.ViewUtils2
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.conversation.viewmodel.SingleConversationActivityViewModel
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltEditText
import app.attachments.FileService
import app.audio2.AudioHelper
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import app.conversation.listeners.ActionClickListener
import app.conversation.listeners.MessageReceivedRunnable
import app.conversation.ActiveTimerTask
import app.conversation.SingleConversationEventHandler
import runnables.DelayedRunnable
import calls.events.actions.ContactJidHolder
import calls.events.actions.GroupUpdatedEvent
import calls.events.actions.JidEvent
import events.LastActiveEvent
import calls.events.actions.MessageRequests
import calls.events.actions.StringHolder
import time.TimeService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.io.File
import java.util.ArrayList
import java.util.Comparator
import java.util.Timer
import java.util.TimerTask

/**
 * Also acts as the compose field's GIF listener, which onCreate registers, so a GIF picked in the
 * editor arrives in onGifSelected.
 */
class SingleConversationActivity : AbstractConversationActivity(), SaltEditText.GifListener {

    /**
     * Assigned from outside this class and used only to format a non-zero last-active time in
     * onEvent(LastActiveEvent), so it must be set before such an event arrives.
     */
    lateinit var timeService: TimeService
    /**
     * Null until onResume or onRestoreInstanceState resolves it from a bundle; most handlers below
     * silently do nothing while it is null.
     */
    private var contact: Contact? = null
    override val viewModel by viewModels<SingleConversationActivityViewModel>()
    /**
     * Chosen by the tapped call menu item just before setupBottomBar, which passes it on to
     * initCallForJid.
     */
    private var launchVideoCall = false
    private lateinit var compose: SaltEditText
    private lateinit var chatBar: ConstraintLayout
    private lateinit var disbandedBar: LinearLayout
    private lateinit var noticeBarText: TextView
    /**
     * The raw JID from the extras, kept even when no contact is found, so the title, saved state
     * and result handling can fall back to it.
     */
    private var contactJid: String? = null

    /**
     * In selection mode the first back press only leaves selection mode and rebuilds the menu; the
     * activity closes on the next press.
     */
    override fun onBackPressed() {
        if (isSelectionMode) {
            isSelectionMode = !isSelectionMode
            updateComposeState()
            optionsMenu?.let { onCreateOptionsMenu(it) }
        } else {
            super.onBackPressed()
        }
    }

    // region LIFECYCLE METHODS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        compose = findViewById(R.id.compose)
        noticeBarText = findViewById(R.id.noticeBarText)
        chatBar = findViewById(R.id.chatbar)
        disbandedBar = findViewById(R.id.disabledBar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            // This listener belongs to the custom view present at creation; onCreateOptionsMenu
            // later swaps in the centered title layout and attaches a different click listener.
            customView?.setOnClickListener { openContactInfo() }
        }

        compose.setGotGIF(this)
    }

    /**
     * Called again by updateComposeState, onMessageSelectionToggled, back and Home, not only by
     * the system. It clears and reinflates on each call, so repeated calls never duplicate items.
     * While the contact is null, the menu is left exactly as it was.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        supportActionBar?.let { supportActionBar ->
            supportActionBar.customView?.let { customView ->
                customView.findViewById<AvatarViewGroup>(R.id.avatar)?.apply {
                    setContact(contact)
                }
            }
        }

        if (contact != null) {
            if (isSelectionMode) {
                menu.clear()
                menuInflater.inflate(R.menu.menu_multi_mode, menu)

                // Reply and forward are hidden when messaging is turned off in settings or the
                // contact cannot receive messages, even though messages can still be selected.
                if (!viewModel.settings.areMessagesEnabled() || !contact!!.hasMessagesCapability()) {
                    menu.findItem(R.id.reply)?.isVisible = false
                    menu.findItem(R.id.forward)?.isVisible = false
                }
            } else {
                menu.clear()
                menuInflater.inflate(R.menu.conversation, menu)

                // Resetting the custom view drops the previous title and status, so the title and
                // status line are applied again straight after.
                supportActionBar?.setCustomView(R.layout.centered_title)
                setActionBarTitle(displayName)
                updateStatusView()
                // Only non-service contacts get a clickable title and avatar; for a service
                // contact both call items are hidden outright.
                if (contact?.service != true) {
                    supportActionBar?.run {
                        customView?.setOnClickListener(ActionClickListener(this@SingleConversationActivity, 1))
                        customView?.findViewById<AvatarViewGroup>(R.id.avatar)?.setContact(contact)
                    }

                    if (!canCall(contact!!) || !viewModel.settings.isCallsEnabled()) {
                        menu.findItem(R.id.launch_voip_call)?.isVisible = false
                        menu.findItem(R.id.launch_video_call)?.isVisible = false
                    }
                } else {
                    Timber.d("onCreateOptionsMenu() found service contact and hiding call menu items")
                    menu.findItem(R.id.launch_voip_call)?.isVisible = false
                    menu.findItem(R.id.launch_video_call)?.isVisible = false
                }
                // Runs last, so its connectivity-based decision overrides the visibility set
                // above. For example, a callable contact while offline ends with both call items
                // hidden.
                updateCallMenuItems(menu)
            }
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        Timber.d("On prepare in single conversation hit")

        // True only when a contact exists, is not hidden, messaging is enabled and canCall passes;
        // a null contact makes the run block null, and null == true gives false.
        showCallMenu = contact?.run { !hidden && viewModel.settings.areMessagesEnabled() && canCall(this) } == true

        super.onPrepareOptionsMenu(menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base result is ignored. Home in selection mode only leaves selection mode; otherwise
        // it finishes the activity and still returns false. Both call items start a call through
        // setupBottomBar.
        super.onOptionsItemSelected(item)

        when (item.itemId) {
            android.R.id.home -> {
                if (isSelectionMode) {
                    isSelectionMode = !isSelectionMode
                    updateComposeState()
                    optionsMenu?.let { onCreateOptionsMenu(it) }
                    return true
                }
                else finish()

                return false
            }
            R.id.launch_video_call -> {
                launchVideoCall = true
                setupBottomBar()
                return true
            }
            R.id.launch_voip_call -> {
                launchVideoCall = false
                setupBottomBar()
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()

        // The JID and contact are re-read from the current intent on every resume, so an intent
        // swapped in by onNewIntent takes effect here.
        contactJid = intent.extras?.getString(Launcher.EXTRA_JID)
        contact = getContactFromBundle(intent.extras)

        contact?.markRead()

        // Service conversations are read-only. Only the message list is refreshed, and only when
        // the adapter holds no pending messages. The early return skips notification cancelling
        // and the title update.
        if (contact?.service == true) {
            Timber.d("onResume() service contact detected")

            hideChatBar()

            val pendingMessages = conversationAdapter.pending
            if (pendingMessages == null || pendingMessages.isEmpty()) {
                refreshMessageListAndScroll(false)
            }
            return
        }

        // The missing-or-hidden case keeps any pending messages on screen and refreshes the list
        // only when none are pending. It then invalidates the menu so the call items are
        // re-evaluated.
        if (contact == null || contact!!.hidden) {
            // Show the disabled state when the contact is missing or hidden.
            hideChatBar()
            showDisabledBar()
            noticeBarText.text = getString(R.string.contact_not_available)
            title = getString(R.string.contact_removed)

            val pendingMessages = conversationAdapter.pending

            if (pendingMessages == null || pendingMessages.isEmpty()) {
                refreshMessageListAndScroll(false)
            }

            invalidateOptionsMenu()

            return
        }

        // Unlike the branch above, this one sets a subtitle instead of the title and leaves the
        // message list and menu alone.
        if (!contact!!.hasMessagesCapability()) {
            hideChatBar()
            showDisabledBar()
            noticeBarText.text = getString(R.string.contact_does_not_have_message_capability)
            setSubtitle2(getString(R.string.contact_does_not_have_message_capability))

            return
        }

        // A non-null position means this contact still has an unread incoming message. The query
        // then counts unread incoming messages whose related_jid differs from this contact's. The
        // shared notification with id 0 is cancelled only when that count and the unread broadcast
        // count are both zero.
        if (initialScrollPosition != null) {
            val count = messageRepository.messageDao.queryBuilder()
                .where(
                    MessageDao.Properties.Related_jid.notEq(contact!!.jid),
                    MessageDao.Properties.Outgoing.eq(false),
                    MessageDao.Properties.Read_time.isNull()
                )
                .count()

            if (count != null && count == 0L) {
                if (broadcastMessageRepository.countUnread() == 0L) {
                    NotificationHelper.cancelNotification(
                        0,
                        this@SingleConversationActivity
                    )
                }
            }
        }

        // Cancels the notification whose id is the hash of the contact's primary JID.
        contact?.apply {
            NotificationHelper.cancelNotification(jid.hashCode(), this@SingleConversationActivity)
        }

        setActionBarTitle(displayName)
        updateStatusView()
    }

    override fun onPostResume() {
        super.onPostResume()

        // Runs after onResume and marks every JID of the contact read, not just the primary one.
        contact?.let {
            for (jid in it.jids) {
                messageRepository.markConversationRead(jid)
            }
        }
    }

    /**
     * A new connection can re-enable the call items and trigger a fresh last-active request
     * through updateStatusView.
     */
    override fun onConnectionEstablished() {
        Timber.d("Connection established")
        updateCallMenuItems(optionsMenu)
        updateStatusView()
    }

    override fun onConnectionLost() {
        Timber.i("[DANA-LA] connection lost")
        Timber.d("Connection lost")
        updateCallMenuItems(optionsMenu)
        // The offline text is skipped while the contact is typing, so the typing indicator is not
        // overwritten.
        if (!viewModel.contactTyping) {
            findViewById<TextView>(R.id.onlineStatusView)?.run {
                text = getString(R.string.you_are_offline)
                setTextColor(ContextCompat.getColor(this@SingleConversationActivity, R.color.negative))
            }
            updateOnlineStatusVisibility()
        }
    }

    /**
     * setIntent must come before onResume, because onResume reads the JID from intent.extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        onResume()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Uses the bundle written by onSaveInstanceState, which stores the contact's JID under the
        // same key that getContactFromBundle reads.
        contact = getContactFromBundle(savedInstanceState)
        contactJid = intent.extras?.getString(Launcher.EXTRA_JID)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Falls back to the raw JID when the contact could not be resolved, so a restore still
        // knows which conversation was open.
        val jid = contact?.jid ?: contactJid
        outState.putString(Launcher.EXTRA_JID, jid)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Falls back to the raw JID, then to an empty string, when no contact was resolved.
        val jid = contact?.jid ?: contactJid ?: ""
        handleActivityResultData(requestCode, resultCode, data, jid)
    }

    override fun onEditStateChanged() {
        // Any edit cancels the pending timer and allows initCustomViews to post again on its next
        // call.
        viewModel.activeTimer?.cancel()
        viewModel.canSendTyping = true
    }

    override fun initCustomViews() {
        // Posts at most one FileRequest for the JID per window. canSendTyping stays false until
        // onEditStateChanged resets it, or until whatever ActiveTimerTask does after 8000 ms.
        if (!contactJid.isNullOrEmpty() && viewModel.canSendTyping) {
            val fileRequest = MessageRequests.FileRequest(contactJid!!)
            EventBus.getDefault().post(fileRequest)
            viewModel.canSendTyping = false
            viewModel.activeTimer = Timer()
            viewModel.activeTimer?.schedule(ActiveTimerTask(viewModel), 8000)
        }
    }

    /**
     * The cast throws while contactJid is null, so this must only be read once the JID has been
     * taken from the extras.
     */
    override val currentJid: String
        get() = contactJid as String

    /**
     * Resolution order is contact name, then the raw JID, then an empty string.
     */
    private val displayName: String
        get() = contact?.name ?: contactJid ?: ""

    override val messageList: List<Message2>
        get() {
            // In this branch the contact's primary JID overwrites contactJid. Messages are
            // gathered per JID, with duplicates by id removed within each JID, and the primary
            // JID's messages are appended last.
            return if (featureConfig.isMPopEnabled()) {
                val messages = mutableListOf<Message2>()

                contact?.let {
                    contactJid = it.jid
                    for (jid in it.jids) {
                        val secondaryMessages = messageRepository.messagesFor(jid).distinctBy { it.id }
                        messages.addAll(secondaryMessages)
                    }
                }

                val primaryMessages = messageRepository.messagesFor(contactJid!!)

                messages.addAll(primaryMessages)

                Timber.i("Loaded ${messages.size} messages for contact with handle: ${contact?.jid}")

                // distinctBy keeps the first occurrence, so a message present under both a
                // secondary JID and the primary JID keeps the copy from the secondary list.
                val noDupMessages = messages.distinctBy { it.correlation_id }

                // Sorted by ascending id; for example, ids 9, 2, 5 come out as 2, 5, 9.
                val finalMessages = noDupMessages.sortedWith(
                    MessageIdComparator()
                )

                Timber.i("Reduced messages to ${finalMessages.size} messages for contact with handle: ${contact?.jid}")

                finalMessages
            } else {
                // Without the feature, only the current JID's messages are used, deduplicated by
                // id and left in repository order.
                val messages1 = messageRepository.messagesFor(contactJid!!).distinctBy { it.id }

                messages1
            }
        }

    /**
     * When nobody is typing, the text is cleared and the view model is asked for a last-active
     * time. onEvent(LastActiveEvent) is the handler that writes a time into this view.
     */
    private fun updateStatusView() = if (viewModel.contactTyping) {
        findViewById<TextView>(R.id.onlineStatusView)?.apply {
            text = "${getString(
                R.string.typing
            )}..."
            setTextColor(Color.WHITE)
        }
    } else {
        contactJid?.let {
            findViewById<TextView>(R.id.onlineStatusView)?.apply {
                text = ""
                viewModel.requestLastActive(it)
            }
        }
        Unit
    }

    /**
     * The chat bar is made visible again only in the GroupUpdatedEvent handler, so these helpers
     * otherwise leave the bars hidden or shown for the rest of the screen's life.
     */
    private fun showDisabledBar() = ViewUtils2.setVisible(disbandedBar, true)

    private fun hideChatBar() = ViewUtils2.setVisible(chatBar, false)

    /**
     * The GIF goes to CameraActivity flagged as a GIF that was not taken with the camera,
     * addressed to the primary JID; it is ignored while no contact is set.
     */
    override fun onGifSelected(uri: Uri) {
        contact?.let {
            val jid = it.jid
            startActivity(
                Intent(this, CameraActivity::class.java)
                    .putExtra("IMAGE", uri)
                    .putExtra("IS_GIF", true)
                    .putExtra("EXTRA_CONTACT_JID", jid)
                    .putExtra("TAKEN_VIA_CAMERA", false)
            )
        }
    }

    override fun onAudioRecordStopped() {
        startActivity(
            Intent(this, CaptureActivity::class.java).putExtra(
                "JID",
                currentJid
            )
        )
    }

    /**
     * The error log runs when either the contact or the URI is missing. With a null URI the inner
     * let yields null, so the Elvis branch fires; with both present, observe returns Unit and
     * nothing is logged.
     */
    override fun onAttachmentSelected(result: Uri?) {
        contact?.let { contact ->
            result?.let { uri ->
                runOnUiThread(DelayedRunnable(this, 1))

                // The observer runs for each emitted result. It first deletes any leftover audio
                // file named by AudioHelper.fileName from the app's files directory, then
                // refreshes the UI for every outcome, including null. Only TOO_LARGE also shows a
                // message.
                viewModel.sendFile(uri, contact.jid, SingleConversationEventHandler(viewModel)).observe(this, Observer { sendResult ->
                    AudioHelper.fileName?.let { fileName ->
                        val filesDir = SaltIMApplication.instance.applicationContext.filesDir
                        val file = File(filesDir, fileName)

                        if (file.exists()) {
                            if (file.delete()) Timber.d("Deleted unused audio message file")
                            else Timber.d("Failed to delete unused ")
                        } else Timber.w("No unused audio file to delete as it doesn't exist")
                    }

                    when (sendResult) {
                        FileService.SendResult.SUCCESS -> {
                            refreshUi()
                            Timber.i("[SEND-FILE] File sent successfully")
                        }
                        FileService.SendResult.FAILED -> {
                            refreshUi()
                            Timber.i("[SEND-FILE] File failed to send")
                        }
                        FileService.SendResult.TOO_LARGE -> {
                            refreshUi()
                            CropHelper.showMessage(this, R.string.file_too_large)
                            Timber.i("[SEND-FILE] File failed to send. File too large")
                        }
                        null -> {
                            refreshUi()
                            Timber.i("[SEND-FILE] File sent state is null")
                        }
                    }
                })
            }
        } ?: Timber.e("Cannot send file. contact: $contact. uri: $result")
    }

    override fun updateComposeState() {
        // The base class updates the compose area; the menu is rebuilt afterwards so
        // selection-mode items match.
        super.updateComposeState()

        optionsMenu?.let {
            onCreateOptionsMenu(it)
        }
    }

    /**
     * Despite its name, this starts a voice or video call. Offline it only shows a message.
     * Without call permissions it requests them and starts nothing. With the feature on, it calls
     * initCallForJid once per JID of the contact. A null call manager means no call is started.
     */
    override fun setupBottomBar() {
        if (!viewModel.connectivity.isConnected) {
            val msg = getString(R.string.cannot_perform_while_offline)
            CropHelper.showMessage(this, msg)
            return
        }

        if (!permissionService.hasCallPermissions()) {
            requestCallPermissions()
        } else {
            contact?.let { contact ->
                if (featureConfig.isMPopEnabled()) {
                    for (jid in contact.jids) {
                        SaltIMApplication.instance.getCallManager()?.initCallForJid(jid, launchVideoCall)
                    }
                } else {
                    SaltIMApplication.instance.getCallManager()?.initCallForJid(contact.jid, launchVideoCall)
                }
            }
        }
    }

    private fun canCall(contact: Contact) = viewModel.hasCallsCapability(contact)

    /**
     * Skipped while the contact is typing, so the typing text stays until the typing timer clears
     * it.
     */
    private fun showUserAvailable() {
        Timber.i("[DANA-LA] showUserAvailable")
        if (!viewModel.contactTyping) {
            findViewById<TextView>(R.id.onlineStatusView)?.run {
                text = getString(R.string.online)
                setTextColor(ContextCompat.getColor(this@SingleConversationActivity, R.color.positive))
            }
            updateOnlineStatusVisibility()
        }
    }

    /**
     * Call items show only when all of these hold: connected, contact present and not hidden, not
     * a service contact, calls enabled in settings, and canCall true. A null contact fails the
     * hidden check and hides both items. A null menu makes this a no-op.
     */
    fun updateCallMenuItems(menu: Menu?) {
        // Display contact caps on action bar of this activity if currently online or
        // hide caps until online.
        val showCallMenuItems = if (viewModel.connectivity.isConnected && (contact?.hidden == false && contact?.service == false && viewModel.settings.isCallsEnabled()))
            contact?.run { canCall(this) } == true
        else false

        if (showCallMenuItems) {
            // Display menu call items.
            menu?.run {
                val item1 = findItem(R.id.launch_voip_call)
                item1?.run {
                    setIcon(AppCompatResources.getDrawable(this@SingleConversationActivity, R.drawable.ic_call_toolbar))
                    isVisible = true
                }
            }

            menu?.run {
                val item2 = findItem(R.id.launch_video_call)
                item2?.run {
                    setIcon(AppCompatResources.getDrawable(this@SingleConversationActivity, R.drawable.ic_reply_video_light))
                    // The voice item is always shown in this branch, but the video item also needs
                    // the video feature flag.
                    isVisible = featureConfig.isVideoEnabled()
                }
            }
        }
        else {
            menu?.findItem(R.id.launch_voip_call)?.isVisible = false
            menu?.findItem(R.id.launch_video_call)?.isVisible = false
        }
    }

    /**
     * The status view stays visible unless the contact is hidden; a null contact counts as not
     * hidden.
     */
    fun updateOnlineStatusVisibility() {
        Timber.i("[DANA-LA] show online status view?: ${!(contact?.hidden ?: false)}")
        findViewById<TextView>(R.id.onlineStatusView)?.run {
            ViewUtils2.setVisible(this, !(contact?.hidden ?: false))
        }
    }

    fun openContactInfo() {
        contact?.let {
            val jid = it.jid
            // ContactInfoActivity receives only the primary JID, under the CONTACT key.
            startActivity(Intent(this, ContactInfoActivity::class.java).putExtra("CONTACT", jid))
        }
    }

    override fun onMessageSelectionToggled(selectedMessageItem: Message2?) {
        // Rebuilding the menu after each toggle switches between the multi-select and normal menus
        // as the selection changes.
        super.onMessageSelectionToggled(selectedMessageItem)

        optionsMenu?.let {
            onCreateOptionsMenu(it)
        }
    }

    /**
     * Opens the system image-and-video picker through the base class's launcher, then toggles the
     * chooser.
     */
    override fun onMessageSent() {
        with(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        ) {
            mediaPickerLauncher.launch(this)
        }
        toggleChooser()
    }

    /**
     * The oldest unread incoming direct message is picked by composed time, excluding those with
     * an original packet id. Its index is then counted among all direct messages where related_jid
     * or handle equals the JID, ordered by id. For example, ids 3, 7, 8, 12 with first unread 8
     * give 2. The result is null when there is no contact, no unread message, or the unread id is
     * missing from the second list.
     */
    override val initialScrollPosition: Int?
        get() {
            if (contact == null) return null
            val jid = contact!!.jid

            val messageDao = messageRepository.messageDao
            val firstUnread = messageDao.queryBuilder()
                .where(MessageDao.Properties.Related_jid.eq(jid))
                .where(MessageDao.Properties.Group_jid.isNull())
                .where(MessageDao.Properties.Original_packet_id.isNull())
                .where(MessageDao.Properties.Outgoing.eq(false))
                .where(MessageDao.Properties.Read_time.isNull())
                .orderAsc(MessageDao.Properties.Composed_time)
                .limit(1)
                .list()

            if (firstUnread != null && firstUnread.isNotEmpty()) {
                val allMessages = messageDao.queryBuilder()
                    .whereOr(
                        MessageDao.Properties.Related_jid.eq(jid),
                        MessageDao.Properties.Handle.eq(jid)
                    )
                    .where(MessageDao.Properties.Group_jid.isNull())
                    .orderAsc(MessageDao.Properties.Id)
                    .listLazy()

                var result = 0

                for (message in allMessages) {
                    if (message.id == firstUnread[0].id) {
                        // The lazy list holds an open cursor, so it is closed on both the early
                        // return and the not-found exit.
                        if (!allMessages.isClosed) allMessages.close()
                        return result
                    }
                    result++
                }

                if (!allMessages.isClosed) allMessages.close()

                return null
            }

            return null
        }

    // endregion

    // region EVENT BUS

    @Subscribe(priority = 2, threadMode = ThreadMode.POSTING)
    fun onEvent(msgEvent: MessageRequests.ConversationRead) {
        // Runs on the posting thread at priority 2, which is why UI work goes through
        // runOnUiThread. EventBus only allows cancelEventDelivery in POSTING mode, so this is
        // where the event is claimed for the open conversation before lower-priority subscribers
        // see it.
        contact?.let { contact ->
            val conversation = msgEvent.conversation

            if ((conversation.related_jid == currentJid || conversation.handle == currentJid || contact.jids.contains(
                    conversation.related_jid
                )) && !conversation.isGroupMessage
            ) {
                // Stop lower-priority subscribers from handling this event.
                EventBus.getDefault().cancelEventDelivery(msgEvent)

                if (conversation.group_jid == null) {
                    if (conversation.related_jid == currentJid || conversation.handle == currentJid || contact.jids.contains(
                            conversation.related_jid
                        )
                    ) {
                        // A received message ends the typing indicator at once instead of waiting
                        // for the 10 second timer.
                        viewModel.contactTyping = false
                        viewModel.typingTimer?.cancel()
                        runOnUiThread(MessageReceivedRunnable(this, conversation))
                    }
                }
            }
        }
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMPopMessageReceived(e: MessageRequests.ForwardRequest) {
        // Matches on the current JID or any of the contact's JIDs, excluding group messages, and
        // refreshes the list even while the user is scrolling.
        contact?.let { contact ->
            val message = e.conversation

            if ((message.related_jid == currentJid || message.handle == currentJid || contact.jids.contains(
                    message.related_jid
                )) && !message.isGroupMessage
            ) {
                conversationAdapter.addMessage(message)
                refreshConversationList()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageRequests.ConversationUpdate) {
        val conversation = event.conversation
        // Besides the current JID, this also matches when either the handle or the related_jid is
        // one of the contact's JIDs. The message is always added, but the list is redrawn only
        // when not scrolling.
        if (conversation != null && conversation.group_jid == null) {
            if (conversation.related_jid == currentJid || conversation.handle == currentJid
                || contact?.jids?.contains(conversation.handle) == true
                || contact?.jids?.contains(conversation.related_jid) == true) {
                conversationAdapter.addMessage(conversation)

                if (!isScrolling) {
                    refreshConversationList()
                }
            }
        }
    }

    /**
     * Reloads the contact and updates the chat and disabled bars.
     *
     * @param e The group updated event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: GroupUpdatedEvent) {
        // The contact is re-read from the launch intent, so a contact hidden or removed since the
        // last resume now switches the screen to the disabled bar.
        val bundleContact = getContactFromBundle(intent.extras)
        contact = bundleContact
        val title = if (bundleContact != null) bundleContact.name else contactJid

        title?.let { setActionBarTitle(it) }

        if (contact == null || contact!!.hidden) {
            hideChatBar()
            showDisabledBar()
            noticeBarText.text = getString(R.string.contact_not_available)
            setSubtitle2(getString(R.string.contact_removed))
        } else if (!contact!!.hasMessagesCapability()) {
            hideChatBar()
            showDisabledBar()
            noticeBarText.text = getString(R.string.contact_does_not_have_message_capability)
            setSubtitle2(getString(R.string.contact_does_not_have_message_capability))
        } else {
            // Service contacts keep their current bars; every other contact gets the chat bar back
            // and the disabled bar hidden.
            if (contact == null || !contact!!.service) {
                ViewUtils2.setVisible(chatBar, true)
                ViewUtils2.setVisible(disbandedBar, false)
                setActionBarTitle(displayName)
            }
        }

        invalidateOptionsMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StringHolder) {
        // Read before clearing, since clearing empties the selection.
        val selected = conversationAdapter.selectionCount() > 0

        // Only a null value clears the conversation; events carrying any value are ignored.
        if (event.value == null) {
            conversationAdapter.setMessages(ArrayList())
            conversationAdapter.selectedItems.clear()

            if (selected) {
                isSelectionMode = false
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Clears the conversation when the given JID starts with one of the contact's JIDs.
     *
     * @param event carries the JID to check
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JidEvent) {
        val selected = conversationAdapter.selectionCount() > 0

        contact?.jids?.forEach {
            // Prefix match; for example, a contact JID alice@x matches an event JID alice@x/phone.
            // Selection mode is left only if something was selected before clearing.
            if(event.jid.startsWith(it)) {
                conversationAdapter.setMessages(ArrayList())
                conversationAdapter.selectedItems.clear()

                if (selected) {
                    isSelectionMode = false
                    invalidateOptionsMenu()
                }
            }
        }
    }

    /**
     * Shows the contact as online or as last active at the given time.
     *
     * @param response The last active time of the contact, 0 when online
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(response: LastActiveEvent) {
        val lastActiveTime = response.lastActive

        if (lastActiveTime == 0L) {
            showUserAvailable()
        } else {
            Timber.i("[DANA-LA] showUserLastActive: $lastActiveTime")

            // Non-zero times are formatted by timeService and shown in white, but not while the
            // contact is typing.
            if (!viewModel.contactTyping) {
                findViewById<TextView>(R.id.onlineStatusView)?.run {
                    text = "${getString(R.string.last_active)}: ${timeService.formatLastActive(lastActiveTime)}"
                    setTextColor(ContextCompat.getColor(this@SingleConversationActivity, android.R.color.white))
                }
                updateOnlineStatusVisibility()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(presenceChanged: ContactJidHolder) {
        Timber.i("[DANA-LA] presence changed. Requesting last active")
        // The event's content is not inspected; each one re-requests last active for this
        // conversation's JID.
        contactJid?.let { viewModel.requestLastActive(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(msgEvent: MessageRequests.GroupRequest) {
        // When the view model reports a match, the typing text is shown and the flag set. A new 10
        // second timer replaces any earlier one, so typing events 4 seconds apart clear the
        // indicator 10 seconds after the second event.
        val match = viewModel.groupRequestMatches(msgEvent.groupName, contactJid)
        if (match) {
            // show typing
            Timber.i("Contact is typing")
            findViewById<TextView>(R.id.onlineStatusView)?.run {
                text = "${getString(R.string.typing)}..."
                setTextColor(Color.WHITE)
            }

            updateOnlineStatusVisibility()

            viewModel.contactTyping = true

            viewModel.typingTimer?.cancel()
            viewModel.typingTimer = Timer()
            viewModel.typingTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The timer fires on its own thread, so the flag reset and view update are
                    // posted to the UI thread.
                    runOnUiThread {
                        viewModel.contactTyping = false
                        updateStatusView()
                    }
                }
            }, 10000)
        }
    }

    // endregion

    object Launcher {

        /**
         * The same key is used for launch intents and saved instance state, so
         * getContactFromBundle works with either bundle.
         */
        const val EXTRA_JID = "EXTRA_JID"

        /**
         * Launch the [SingleConversationActivity].
         *
         * @param context the context
         * @param contactJid the contact's JID
         */
        @JvmOverloads
        fun start(context: Context, contactJid: String) = context.startActivity(Intent(context, SingleConversationActivity::class.java).putExtra(EXTRA_JID, contactJid))
    }

    /**
     * Requires a non-null bundle; a launch without extras makes the !! throw during onResume.
     */
    fun getContactFromBundle(bundle: Bundle?) = contactRepository.getContact(bundle!!.getString(Launcher.EXTRA_JID))

    private class MessageIdComparator : Comparator<Message2> {
        // Ascending by id; compareValues orders a null id before any non-null id.
        override fun compare(message: Message2, message2: Message2) = compareValues(message.id, message2.id)
    }
}
