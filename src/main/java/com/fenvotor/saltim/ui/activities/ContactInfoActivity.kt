/*
 * Shows one contact's detail screen: name, last-active or offline status, avatar, shared circles,
 * mute state, a horizontal media feed, and buttons to message, call, video call, burn, export,
 * rename or remove a guest. The contact's jid comes in the "CONTACT" intent extra, which
 * Launcher.start sets. reloadContact loads the contact from the repository and redraws every view
 * from it, and it runs on each resume, on each connection change and on group-updated or clear
 * events. EventBus delivery lasts only from onResume to onPause, and each main-thread subscriber
 * either reloads the contact, rebuilds the media feed, or rewrites the status line from a
 * last-active reply that the view model was asked for. Call buttons check permissions first, and
 * pendingVideoCall carries the chosen call type across the permission request to
 * handlePermissionsResult.
 */
package com.fenvotor.saltim.ui.activities

import views.ViewUtils2 as ViewUtils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.attachments.FileService
import app.attachments2.MessageRepository
import app.broadcast.CallDetailAdapter
import app.broadcast.CircleAdapter
import app.broadcast.MediaFeedAdapter
import app.burn.BurnManager
import app.messaging.MpopService
import app.ui.callbacks.ContactInfoRefreshAction as AliasCallback
import app.ui.callbacks.ContactInfoActivityBase
import app.ui.dialogs.AliasSaveListener
import ui.dialogs.CancelClickListener
import app.ui.dialogs.ContactRevokeListener
import app.ui.dialogs.DialogColorListener
import app.ui.dialogs.DialogFactory
import ui.dialogs.CancelClickListener as DismissListener
import utilities.UtilsService

import calls.events.actions.ChatMessageInfo
import calls.events.actions.ClearAction
import calls.events.actions.ContactJidHolder
import calls.events.actions.NotifyEvent as ConversationBurnedEvent
import calls.events.actions.GroupUpdatedEvent
import events.LastActiveEvent as LastActiveResponse
import calls.events.actions.LongHolder
import calls.events.actions.MessageRequests
import calls.events.actions.StringHolder

import com.cascade.secure.R

import com.github.clans.fab.FloatingActionButton
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import com.fenvotor.saltim.ui.viewmodel.ContactInfoActivityViewModel

import com.cascade.secure.databinding.ActivityContactInfoBinding
import durations.MuteDuration
import repositories.CallRecordRepository
import repositories.ContactRepository
import repositories.RosterCircleRepository
import resources.ResourceService
import permissions.PermissionService
import preferences.PreferenceService
import muting.MuteService
import time.TimeService

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

import ui.dialogs.BurnOptionsDialog
import ui.dialogs.MuteChatsDialog

/**
 * Acts as the single click listener for every view registered in onCreate, and as the
 * MuteChatsDialog callback so that a chosen mute duration comes back through onMuteSelected.
 */
open class ContactInfoActivity : ContactInfoActivityBase(), View.OnClickListener,
    MuteChatsDialog.MuteChatsCallback {

    @Inject lateinit var resourceService: ResourceService
    @Inject lateinit var permissionService: PermissionService
    @Inject lateinit var featureFlags: PreferenceService

    @Inject lateinit var timeService: TimeService
    @Inject lateinit var muteDialog: MuteChatsDialog
    @Inject lateinit var muteService: MuteService
    @Inject lateinit var burnOptionsDialog: BurnOptionsDialog

    @Inject lateinit var avatarLoader: FileService
    @Inject lateinit var imageLoader: BurnManager
    @Inject lateinit var notificationService: MpopService
    @Inject lateinit var contactRepository: ContactRepository
    @Inject lateinit var utilsService: UtilsService
    @Inject lateinit var themeService: MessageRepository
    @Inject lateinit var callRepository: CallRecordRepository
    @Inject lateinit var rosterCircleRepository: RosterCircleRepository
    @Inject lateinit var actionHandler : DialogFactory

    /**
     * Supplies requestLastActiveUseCase, whose answer arrives later as a LastActiveResponse event,
     * and xmppConnectionService, which gates the call buttons.
     */
    val viewModel : ContactInfoActivityViewModel by viewModels()

    /**
     * Stays null until reloadContact runs, and becomes null again whenever the repository lookup
     * fails; most handlers below do nothing when it is null.
     */
    var contact: Contact? = null
    /**
     * Kept from onCreateOptionsMenu so that updateFavouriteMenu can change the favourite item
     * after the menu was built.
     */
    var menu: Menu? = null
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Set by MediaFeedCallbacks when a media item is tapped.
     */
    var mediaFeedPosition: Int = 0
    /**
     * Remembers which button asked for call permissions, because the permission result arrives
     * later in handlePermissionsResult without that information.
     */
    var pendingVideoCall = false

    private lateinit var contactStatus: TextView
    private lateinit var contactName: TextView
    private lateinit var avatar: AvatarViewGroup

    private lateinit var muteLayout: View

    private lateinit var muteDurationTitle: SaltTextView
    private lateinit var circlesCardRecyclerView: RecyclerView

    private lateinit var contactActionCard2: LinearLayout
    private lateinit var deactivateText: SaltTextView
    private lateinit var deactivateGuest: CardView

    private lateinit var messageButton: FloatingActionButton
    private lateinit var editButton: CardView
    private lateinit var callButton: FloatingActionButton
    private lateinit var videoButton: FloatingActionButton
    private lateinit var burnLayout: RelativeLayout
    private lateinit var exportLayout: RelativeLayout
    private lateinit var toolbarInner: Toolbar
    lateinit var mediaFeedRecycler: RecyclerView
    private lateinit var mainSwitcher: ViewSwitcher
    private lateinit var commonCirclesCard: LinearLayout

    private fun setNameAndStatus(name: String, status: String){
        contactName.text = name
        contactStatus.text = status
    }

    /**
     * Matches by display name against a localized string resource, so the result depends on the
     * circle name equalling the current translation.
     */
    private fun isPersonalInviteCircle(circle: Circle): Boolean = circle.name == resourceService.getString(R.string.personal_invites_circle_name)

    /**
     * Called again after each media-related event, and each call builds a fresh MediaFeedAdapter
     * for the current contact's jid.
     */
    fun refreshMediaFeed() {
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The new layoutManager is stored in the field on every call but attached only the first
        // time, so the recycler keeps its original layout manager.
        if (mediaFeedRecycler.layoutManager == null) {
            mediaFeedRecycler.layoutManager = layoutManager
        }

        // Builds the media adapter on a new background HandlerThread, which ends once that is done,
        // and then hands it to the UI thread. The RecyclerView is only touched on the main thread.
        HandlerThread("populate-media-feed-conferenceDetailAdapter").apply {
            start()
            Handler(looper).post {
                val adapter = MediaFeedAdapter(contact?.jid, MediaFeedCallbacks(this@ContactInfoActivity))
                runOnUiThread { mediaFeedRecycler.adapter = adapter }
            }
            // quitSafely still delivers messages that are already due, so the posted adapter build
            // runs before the thread's looper stops; quit() could discard it.
            quitSafely()
        }
    }

    fun updateFavouriteMenu() {
        // Update the favourite menu icon depending on contact.favourite
        val f = contact
        if (f != null) {
            menu?.findItem(R.id.favourite)?.setIcon(if(f.favourite) R.drawable.favourite_true else R.drawable.favourite_false)
            menu?.findItem(R.id.favourite)?.isVisible = f.hidden.not()
        } else {
            menu?.findItem(R.id.favourite)?.isVisible = false
        }
    }

    /**
     * Re-reads the contact from the repository rather than reusing the field, so changes that
     * other screens save show up here.
     */
    fun reloadContact() {
        contact = contactRepository.getContact(intent.getStringExtra("CONTACT"))
        if(contact == null){
            Timber.i("Failed to load contact. Finishing ContactInfoActivity")
            // finish() only schedules closing, so the rest of this method still runs; the steps
            // below guard against a null contact, and the name falls back to the raw extra.
            finish()
        }else {
            Timber.i("[CONTACT_INFO] loaded contact: ${contact}")
        }

        contactName.text = if (contact == null) intent.getStringExtra("CONTACT") else contact!!.name

        contact?.run {
            val circleList = rosterCircleRepository.getCirclesForJid(jid)
            // The guest actions show when any of the contact's circles is the personal-invite circle.
            circleList.forEach{
                // All three guest controls share one visibility rule; with an empty circle list
                // the loop body never runs, so their visibility stays as the layout left it.
                ViewUtils.setVisible(contactActionCard2, circleList.any(::isPersonalInviteCircle))
                ViewUtils.setVisible(deactivateGuest, circleList.any(::isPersonalInviteCircle))
                ViewUtils.setVisible(editButton, circleList.any(::isPersonalInviteCircle))
                // With exactly one circle that is the personal-invite circle, the label reads
                // Remove. With two or more circles this condition is always false, so the label
                // reads Deactivate. With no circles the label is left unchanged.
                if(isPersonalInviteCircle(it) && circleList.size == 1){
                    deactivateText.text = resourceService.getString(R.string.remove)
                }
                else{
                    deactivateText.text = resourceService.getString(R.string.deactivate)
                }
            }

            val displayedChild = if (contact != null) 0 else 1
            mainSwitcher.displayedChild = displayedChild

            if (displayedChild == 0) {
                val circleAdapter = CircleAdapter()
                // An empty result is replaced by a new empty ArrayList, so the adapter always gets
                // a mutable list.
                circleAdapter.circles = rosterCircleRepository.getCirclesForJid(jid).ifEmpty { arrayListOf() }
                circleAdapter.notifyDataSetChanged()

                val callDetailAdapter = CallDetailAdapter(NoOpListener())
                val contactJid = contact?.jid
                // Five most recent calls with this contact
                callDetailAdapter.calls = if (contactJid == null) emptyList() else callRepository.dao.queryBuilder()
                    .where(CallDao.Properties.Contact_jid.eq(contactJid))
                    .orderDesc(CallDao.Properties.Date)
                    .limit(5)
                    .list()
                callDetailAdapter.notifyDataSetChanged()

                // Set common circles list
                circlesCardRecyclerView.adapter = circleAdapter
                circleAdapter.notifyDataSetChanged()
            }

            // The reply does not come back here; onEvent(LastActiveResponse) receives it and
            // writes the status line.
            viewModel.requestLastActiveUseCase(jid)

            // Each action button needs both the matching capability and a contact that is not
            // hidden.
            messageButton.isVisible = hasMessagesCapability() && !hidden
            callButton.isVisible = hasCallsCapability() && !hidden
            videoButton.isVisible = hasCallsCapability() && !hidden

            refreshMediaFeed()
        }

        ViewUtils.setVisible(circlesCardRecyclerView, contact != null)
        ViewUtils.setVisible(commonCirclesCard, contact != null)

        callButton.isEnabled = viewModel.xmppConnectionService.isConnected
        val isConnected = viewModel.xmppConnectionService.isConnected
        // Rebuilds the options menu, so onCreateOptionsMenu now sees the loaded contact and
        // inflates the favourite item.
        invalidateOptionsMenu()
        callButton.isEnabled = isConnected
        videoButton.isEnabled = isConnected

        // While offline, the status line shows the offline text in the negative color; a later
        // last-active reply can overwrite it.
        if (!isConnected) {
            val status = resources.getString(R.string.you_are_offline)
            contact?.let { setNameAndStatus(it.name, status) }

            contactStatus.setTextColor(ContextCompat.getColor(this, R.color.negative))
        }
        avatar.setContact(contact)

        val muteButtonTitle: String
        val array: Array<String> = resources.getStringArray(R.array.mute_chat_settings_names)

        // Null when there is no contact or no mute record for it.
        val duration = contact?.jid?.let { muteService.getMuteDuration(it) }?.duration

        Timber.d("Current mute duration: $duration")
        // A contact with muteChat set always shows the fourth entry of the names array. Otherwise
        // a null duration reaches getMuteText as the text "null", because Kotlin's toString on a
        // null value returns that.
        muteButtonTitle = if(contact?.muteChat == true) array[3] else muteService.getMuteText(duration.toString())

        muteDurationTitle.text = muteButtonTitle
    }

    /**
     * When bypassPushNotifications is set, the contact's muteChat flag is cleared and saved, then
     * the chosen duration is stored for its jid.
     */
    final override fun onMuteSelected(duration: Long, bypassPushNotifications: Boolean) {
        if (bypassPushNotifications){
            contact?.muteChat = false
            // This has to be saved before reloadContact, because reloadContact fetches the contact
            // again from the repository and would drop an unsaved change.
            AppDatabase.getContactDao().update(contact)
        }
        contact?.jid?.let { muteService.setMute(it, MuteDuration(duration)) }
        // Reloading refreshes the mute title from the newly stored duration.
        reloadContact()
    }

    final override fun deliver(permissionsAcknowledged: ArrayList<*>) {
    }

    /**
     * A finished attachment download can add items to the feed, so the feed is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachmentDownloadComplete(action: ChatMessageInfo) {
        refreshMediaFeed()
    }

    /**
     * Every branch that acts on the contact does nothing when it is null, except the mute row,
     * which opens the dialog anyway.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.message_button -> {
                contact?.apply {
                    val bundle = Intent(this@ContactInfoActivity, SingleConversationActivity::class.java)
                        .putExtra("EXTRA_JID", jid)
                    startActivity(bundle)
                }

            }
            R.id.editButton -> {
                contact?.apply {
                    val callback = AliasCallback(this@ContactInfoActivity)
                    val editText = AppCompatEditText(this@ContactInfoActivity)
                    editText.setText(name)
                    // Puts the cursor after the current name; an empty text gives position 0.
                    editText.setSelection(editText.text?.length ?: 0)
                    val builder = AlertDialog.Builder(this@ContactInfoActivity)
                    val strings = actionHandler.resourceService
                    builder.setTitle(strings.getString(R.string.new_name))
                    // The dialog cannot be dismissed by a back press or an outside tap, so it
                    // closes only through Update or Cancel.
                    builder.setCancelable(false)
                    builder.setView(editText)
                    builder.setPositiveButton(strings.getString(R.string.update),
                        AliasSaveListener(editText, this@ContactInfoActivity, actionHandler, this, callback))
                    builder.setNegativeButton(strings.getString(R.string.cancel), CancelClickListener())
                    val dialog = builder.create()
                    // Runs when the dialog is shown, after its buttons exist.
                    dialog.setOnShowListener(DialogColorListener(dialog, actionHandler, this@ContactInfoActivity))
                    dialog.show()
                }
            }

            R.id.call_button -> {
                // Starts a voice call at once when permissions are already granted; otherwise the
                // request result continues the call in handlePermissionsResult.
                if (permissionService.hasCallPermissions()) {
                    contact?.apply {
                        SaltIMApplication.instance.getCallManager()?.initCallForContact(this, false)
                    }
                } else {
                    pendingVideoCall = false
                    permissionService.requestCallPermissions(this)
                }
            }

            R.id.video_button -> {
                if (permissionService.hasCallPermissions()) {
                    contact?.apply {
                        SaltIMApplication.instance.getCallManager()?.initCallForContact(this, true)
                    }
                } else {
                    // Marks the pending request as video, so a later grant starts a video call.
                    pendingVideoCall = true
                    permissionService.requestCallPermissions(this)
                }
            }

            R.id.burnLayout -> {
                contact?.apply {
                    burnOptionsDialog.selectedContact = this
                    burnOptionsDialog.show()
                }
            }

            R.id.exportLayout -> {
                // With the iManage flag on, export opens the iManage host for this jid; otherwise
                // the contact's export file is emailed as an attachment.
                if (featureFlags.isIManageEnabled()) {
                    contact?.apply {
                        val bundle = Intent(this@ContactInfoActivity, IManageHostActivity::class.java)
                            .putExtra("JID", jid)
                        startActivity(bundle)
                    }
                } else {
                    contact?.apply {
                        // Exposes the export file through FileProvider as a content URI, so the
                        // email app can read it without direct file access.
                        val attachmentUri = FileProvider.getUriForFile(
                        this@ContactInfoActivity,
                            "com.cascade.secure.fileprovider",
                            utilsService.getExportFile(this@ContactInfoActivity, jid))
                        val emailIntent = AttachmentUtils.getEmailIntentWithAttachment(
                            this@ContactInfoActivity,
                            attachmentUri,
                            friendlyName)
                        startActivity(emailIntent)
                    }
                }
            }

            R.id.mute_layout -> {
                // Sets the callback on every open, because the dialog is an injected object that
                // other code may also use.
                muteDialog.callback = this
                muteDialog.show()
            }

            R.id.deactivate_guest -> {
                contact?.also {f->
                    val builder = AlertDialog.Builder(this)
                    val strings = actionHandler.resourceService
                    builder.setTitle(strings.getString(R.string.confirm))
                    builder.setMessage(strings.getString(R.string.are_you_sure_remove_contact))
                    // Only the Yes button revokes the contact; No simply dismisses the dialog.
                    builder.setPositiveButton(strings.getString(R.string.yes), ContactRevokeListener(actionHandler, f))
                    builder.setNegativeButton(strings.getString(R.string.no), DismissListener())
                    builder.show()
                }
            }

            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationBurned(holder: LongHolder?) {
        refreshMediaFeed()
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        SaltIMApplication.instance
        // The theme has to be set before super.onCreate and before inflation, or the views would
        // be built with the default theme.
        setTheme(SaltIMApplication.getAppTheme())


        super.onCreate(savedInstanceState)

        // The binding receives the preference service for its layout expressions; the views are
        // then looked up with findViewById on the same inflated root.
        val v = ActivityContactInfoBinding.inflate(layoutInflater).also {
            it.setPreferenceService(featureFlags)
        }

        setContentView(v.root)

        contactStatus = findViewById(R.id.contact_status)
        contactName= findViewById(R.id.contact_name)
        avatar = findViewById(R.id.avatar)
        muteLayout = findViewById(R.id.mute_layout)
        circlesCardRecyclerView = findViewById(R.id.circles_card_recyclerview)
        deactivateGuest = findViewById(R.id.deactivate_guest)
        messageButton = findViewById(R.id.message_button)
        editButton = findViewById(R.id.editButton)
        callButton = findViewById(R.id.call_button)
        videoButton = findViewById(R.id.video_button)
        burnLayout = findViewById(R.id.burnLayout)
        exportLayout = findViewById(R.id.exportLayout)
        mediaFeedRecycler = findViewById(R.id.mediaFeedRecycler)
        val circlesCardTitle: SaltTextView = findViewById(R.id.circles_card_title)
        deactivateText = findViewById(R.id.deactivate_Text)
        contactActionCard2 = findViewById(R.id.contact_action_card2)
        mainSwitcher = findViewById(R.id.main_switcher)
        commonCirclesCard = findViewById(R.id.common_circles_card)
        muteDurationTitle = findViewById(R.id.mute_duration_title)

        toolbarInner = findViewById(R.id.toolbar_inner)

        // The burn row stays visible when either burn flag is on.
        if (!featureFlags.isBurnEnabled() && !featureFlags.isBurnGroupEnabled()) {
            burnLayout.visibility = View.GONE
        }

        deactivateGuest.setOnClickListener(this)
        editButton.setOnClickListener(this)
        messageButton.setOnClickListener(this)
        callButton.setOnClickListener(this)
        videoButton.setOnClickListener(this)
        burnLayout.setOnClickListener(this)
        muteLayout.setOnClickListener(this)

        messageButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_details_message))
        videoButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_details_fab_video))
        callButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_details_call))

        // When export is disabled the row is hidden and gets no click listener.
        if (featureFlags.isExportChatEnabled()){
            exportLayout.setOnClickListener(this)
        } else {
            exportLayout.visibility = View.GONE
        }

        setSupportActionBar(toolbarInner)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val layoutManager = LinearLayoutManager(this)
        circlesCardRecyclerView.layoutManager = layoutManager
        // Adds the divider only when there is none yet, so a second pass would not stack dividers.
        if (circlesCardRecyclerView.itemDecorationCount == 0) {
            val itemDecoration = DividerItemDecoration(
                    circlesCardRecyclerView.context,
                    layoutManager.orientation)
            val divider = AppCompatResources.getDrawable(this, R.drawable.rv_decoration)
            // When the drawable cannot be resolved, no divider is added at all.
            divider?.let { drawable ->
                itemDecoration.setDrawable(drawable)
                circlesCardRecyclerView.addItemDecoration(itemDecoration)
            }
        }
    }

    /**
     * Before the contact loads, the menu stays empty; the invalidateOptionsMenu call in
     * reloadContact brings it back here once the contact exists.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        if (contact != null) {
            menuInflater.inflate(R.menu.menu_toolbar_user_details, menu)
            updateFavouriteMenu()
        }
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(response: LastActiveResponse) {
        if (contact == null) {
            Timber.w("No contact available to update last active")
            return
        }

        val timestamp = response.timestamp
        val status: String
        // A timestamp of 0 counts as online and shows in the positive color. Any other value is
        // formatted as "last active: …" in white.
        if (timestamp != 0L) {
            status = "${getString(R.string.last_active)}: ${timeService.formatLastActive(timestamp)}"
            contact?.let { setNameAndStatus(it.name, status) }

            contactStatus.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        } else {
            status = getString(R.string.online)
            contact?.let { setNameAndStatus(it.name, status) }

            contactStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
        }
    }

    /**
     * A group change can change the contact's circles, so the whole screen is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupUpdatedEvent?) {
        reloadContact()
    }

    /**
     * The favourite item exists only after the menu was inflated with a loaded contact, which the
     * !! accesses rely on.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.favourite -> {
                // Flips the flag and updates the icon at once; the toggled contact is then written
                // with insertOrReplace.
                if(contact!!.favourite){
                    contact!!.favourite = false
                    updateFavouriteMenu()
                }else{
                    contact!!.favourite = true
                    updateFavouriteMenu()
                }
                AppDatabase.getContactDao().insertOrReplace(contact)
            }
        }
        // Every item, favourite included, still goes on to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    final override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume, so events reach this screen only while it is
        // in the foreground.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    final override fun onResume() {
        super.onResume()

        // The isRegistered check matters because EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Reloads on every resume, so edits made elsewhere while paused show up.
        reloadContact()
    }

    /**
     * Reloading re-enables the call buttons and replaces the offline status.
     */
    final override fun onConnectionEstablished() {
        reloadContact()
    }

    /**
     * Reloading disables the call buttons and shows the offline status.
     */
    final override fun onConnectionLost() {
        reloadContact()
    }

    /**
     * Results for any request code other than 107 are ignored.
     */
    final override fun handlePermissionsResult(permissionCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissionCode == 107) {
            if (permissionService.hasCallPermissions()) {
                // Uses the type saved when the permission was requested: false for the call
                // button, true for the video button.
                val startVideoCall = pendingVideoCall

                contact?.apply {
                    SaltIMApplication.instance.getCallManager()?.initCallForContact(this, startVideoCall)
                }
            } else {
                // When permission is still missing, no call starts and only a short toast is
                // shown.
                Toast.makeText(
                    this,
                    getString(R.string.permissions_cannot_start_call), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A burned conversation removes media, so the feed is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationBurned(action: ConversationBurnedEvent?) {
        refreshMediaFeed()

    }

    /**
     * After a clear action the whole screen is reloaded from the repository.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: ClearAction?) {
        reloadContact()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationBurned(jid: StringHolder?) {
        refreshMediaFeed()
    }

    /**
     * Named message-request actions also rebuild the media feed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(action: MessageRequests.NamedAction) {
        refreshMediaFeed()
    }

    /**
     * Presence changes arrive for every contact; only a change for the jid shown here asks for a
     * fresh last-active value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(presenceChanged: ContactJidHolder) {
        contact?.let {
            if (presenceChanged.contactJid == it.jid) {
                viewModel.requestLastActiveUseCase(it.jid)
            }
        }
    }

    /**
     * Passes the jid under the "CONTACT" extra, which is the key reloadContact reads.
     */
    companion object Launcher {
        @JvmStatic
        fun start(context: Context, jid: String?) {
            val launch = Intent(context, ContactInfoActivity::class.java).putExtra("CONTACT", jid)
            context.startActivity(launch)
        }
    }

    inner class NoOpListener

    /**
     * Holds the activity so that taps in the media feed adapter can open feed screens for the
     * shown contact.
     */
    class MediaFeedCallbacks(private val activity : ContactInfoActivity) : MediaFeedAdapter.ItemClickListener {
        override fun onItemClick(message: Message2, position: Int) {
            activity.apply {
                // Stores the tapped position on the activity, then opens the media flow screen at
                // that same position for the contact's jid.
                mediaFeedPosition = position
                MediaFeedFlowActivity.Launcher.start(activity, contact!!.jid, position)
            }
        }

        /**
         * Opens the full media feed for the contact that this screen currently shows.
         */
        override fun onViewAll() {
            MediaFeedActivity.Launcher.start(activity, activity.contact!!.jid)
        }

    }
}
