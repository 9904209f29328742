/*
 * Shows one group chat's details and actions: members, a strip of recent media, mute state,
 * editing, invites, leaving or disbanding, burning messages, export and calls. onCreate binds the
 * views, loads the group named by the "GROUP" intent extra and wires the listeners that do not
 * change. refreshGroupInfo reloads the group and rebuilds the rest of the screen. It runs on
 * resume, on connection changes, after a mute choice and on several event-bus events. The `group`
 * field is the state these methods share, and many of them dereference it with `!!`, so they need
 * the extra to name a stored group.
 */
package com.fenvotor.saltim.ui.activities

import extensions.hide
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.burn.BurnManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.imanage.ui.view.activity.IManageHostActivity
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import utilities.UtilsService
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import permissions.PermissionService
import durations.MuteDuration
import java.util.ArrayList
import javax.inject.Inject
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import la.DeviceInfoProvider
import preferences.PreferenceService
import app.attachments.FileService
import muting.MuteService
import org.greenrobot.eventbus.ThreadMode
import p9.ConferenceService
import org.greenrobot.eventbus.Subscribe
import app.ui.callbacks.GroupActionClickListener
import app.ui.callbacks.GroupDialogClickListener
import app.ui.callbacks.GroupInfoActivityBase
import app.ui.callbacks.GroupInfoClickListener
import app.ui.callbacks.GroupInviteClickListener
import app.ui.callbacks.GroupMemberOptionsListener
import androidx.appcompat.app.AlertDialog
import app.attachments2.MessageRepository
import app.broadcast.GroupMemberAdapter
import app.broadcast.MediaFeedAdapter
import app.broadcast.NicknameComparator
import timber.log.Timber
import calls.events.actions.MessageRequests as ChatEvents
import calls.events.actions.ChatMessageInfo
import calls.events.actions.ClearAction
import calls.events.actions.ConversationEvent
import calls.events.actions.ListEvent as GroupAdminsUpdateFailedEvent
import calls.events.actions.GroupEvent
import calls.events.actions.GroupEvent2
import calls.events.actions.GroupNameUpdateFailedEvent
import calls.events.actions.GroupUpdateCompleteEvent
import calls.events.actions.GroupUpdatedEvent
import ui.dialogs.MuteChatsDialog
import app.audio2.CallManager2
import app.audio2.BottomNavUtils.startCall
import app.audio2.BottomNavUtils.launchConferenceCall as startGroupConference

/**
 * Implementing MuteChatsCallback lets the mute dialog hand the chosen duration back through
 * onMuteSelected.
 */
class GroupInfoActivity : GroupInfoActivityBase(), MuteChatsDialog.MuteChatsCallback {

    @Inject
    lateinit var conferenceService: ConferenceService

    @Inject
    lateinit var settings: DeviceInfoProvider

    @Inject
    lateinit var preferences2: PreferenceService

    @Inject
    lateinit var sessionService: BurnManager

    @Inject
    lateinit var groupRepository: GroupRepository

    @Inject
    lateinit var groupMemberRepository: GroupMemberRepository

    @Inject
    lateinit var messageRepository: MessageRepository

    @Inject
    lateinit var contactRepository: ContactRepository

    @Inject
    lateinit var callManager: CallManager2

    @Inject
    lateinit var callSettings: FileService

    @Inject
    lateinit var muteService: MuteService

    @Inject
    lateinit var connectionManager: MuteChatsDialog

    /**
     * Replaced by each refresh and by countActiveMembers, so it holds the latest copy read from
     * GroupRepository; it is also passed to the member-options listener.
     */
    var group: Group2? = null
    private lateinit var menu: Menu
    private lateinit var avatar: AvatarViewGroup
    private lateinit var groupIdText: TextView
    private lateinit var muteCard: View
    private lateinit var exportLayout: CardView
    lateinit var mediaFeedRecycler: RecyclerView
    private lateinit var participantsRecyclerview: RecyclerView
    private lateinit var participantsViewSwitcher: ViewSwitcher
    private lateinit var progressBar: ProgressBar
    lateinit var viewAllTitle: SaltTextView
    private lateinit var editGroup: LinearLayout
    private lateinit var editImageButton: ImageButton
    private lateinit var exitDisbandButton: CardView
    private lateinit var exitDisbandButtonText: SaltTextView
    private lateinit var inviteLayout: RelativeLayout
    private lateinit var inviteToChat: SaltTextView
    private lateinit var mediaLayout: CardView
    private lateinit var mediaLayoutSpacing: Space
    private lateinit var groupMuteDurationTitle: SaltTextView

    /**
     * Cleared before a group call; if it is non-null when call permissions are granted,
     * handlePermissionsResult calls this contact one-to-one instead of starting a conference.
     */
    var pendingCallContact: Contact? = null
    private val inviteClickListener = GroupInviteClickListener(this)
    /**
     * Opens EditGroupActivity with the group's jid under "EXTRA_GROUP_JID"; a null group makes the
     * click do nothing.
     */
    private val editClickListener = View.OnClickListener {
        group?.let { startActivity(Intent(this, EditGroupActivity::class.java).putExtra("EXTRA_GROUP_JID", it.jid)) }
    }
    var mediaFeedAdapter: MediaFeedAdapter? = null

    @Inject
    lateinit var permissionService: PermissionService

    /**
     * Returns true when at least one member's stored contact reports calls capability; members
     * with no contact record count as incapable, and an empty member list gives false. It looks up
     * every member, so the cost grows with group size.
     */
    private fun hasCallCapableMember(group: Group2) =
        groupMemberRepository.getMembers(group.jid).any { member ->
            contactRepository.getContact(member.jid)?.hasCallsCapability() ?: false
        }

    /**
     * This has a side effect: it replaces `group` with a fresh copy before counting the
     * repository's members whose hasLeft is false. For example, 5 stored members of whom 2 have
     * left gives 3.
     */
    fun countActiveMembers(): Int {
        // Reload the group from the database before counting
        group = groupRepository.getGroup(group!!.jid)
        return groupMemberRepository.getMembers(group?.jid).count { !it.hasLeft }
    }

    /**
     * Called on the background HandlerThread from refreshGroupInfo and on the main thread from
     * event handlers. With no items the adapter is left as it was and the media section keeps its
     * current visibility.
     */
    private fun refreshMediaFeed() {
        val items = getMediaItems()
        if (items.isNotEmpty()) {
            // The number of messages beyond the 12 that were loaded. With 20 messages this is 8,
            // and the Long 8 is appended after the message items; with 12 or fewer, nothing extra
            // is added.
            val countToHide = messageRepository.countMessages(group!!.jid) - 12
            if (countToHide > 0L) {
                items.add(countToHide)
            }
            // Update adapter
            mediaFeedAdapter?.setItems(items)
            // View.postDelayed runs the block on the UI thread, so the visibility change is safe
            // even when this method was reached from the background thread; the section appears
            // one second later.
            mediaFeedRecycler.postDelayed({
                // Reveal the media section once the feed has been populated
                mediaLayout.visibility = View.VISIBLE
                mediaLayoutSpacing.visibility = View.VISIBLE
            }, 1000L)
        }
    }

    /**
     * Copies the loaded messages into a mutable ArrayList<Any>, so refreshMediaFeed can append a
     * Long count after them.
     */
    fun getMediaItems(): ArrayList<Any> = ArrayList<Any>(messageRepository.loadMessages(12, group!!.jid))

    /**
     * Rebuilds the whole screen. The group is looked up again from the intent extra rather than
     * from the current field.
     */
    private fun refreshGroupInfo() {
        val groupId = intent.getStringExtra("GROUP")
        group = groupId?.let {
            groupRepository.getGroup(it)
        }
        // The old adapter is detached before a new one is built from scratch.
        participantsRecyclerview.adapter = null
        val participantsAdapter = GroupMemberAdapter(ParticipantAdapterCallback())
        // Get members
        val loadedMembers = groupMemberRepository.getMembers(group?.jid)
        // The explicit iterator allows members to be removed during the walk without a
        // ConcurrentModificationException; the members who have left and this user's own entry are
        // filtered out.
        val iterator = loadedMembers.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Remove members who have left
            if (next.hasLeft == true) iterator.remove()
            // Remove self
            else if (next.jid == SaltIMApplication.AppHelper.getXmppAddress()) iterator.remove()
        }
        // Add current user if applicable
        if (group!!.joined!! && !group!!.disbanded && !group!!.removed) {
            // Add our own user (except for disbanded chats)
            val user = GroupMember().apply {
                // Add current user to the view, but not to the database
                jid = SaltIMApplication.AppHelper.getXmppAddress()
                nickname = getString(R.string.you)
                group = this@GroupInfoActivity.group
                group_id = this@GroupInfoActivity.group!!.id!!
                id = groupMemberRepository.getMembers(this@GroupInfoActivity.group?.jid).size + 1L
                group_jid = this@GroupInfoActivity.group!!.jid
                admin = this@GroupInfoActivity.group!!.admin
            }
            loadedMembers.add(user)
        }

        // An empty list after filtering switches to child 1, the empty state; otherwise child 0
        // shows the list.
        val showEmptyState = loadedMembers.size <= 0
        participantsViewSwitcher.displayedChild = if (showEmptyState) 1 else 0
        // The adapter receives a copy sorted by nickname.
        participantsAdapter.members = ArrayList(loadedMembers).sortedWith(NicknameComparator<GroupMember>())
        participantsAdapter.notifyDataSetChanged()
        participantsRecyclerview.adapter = participantsAdapter
        updateExitDisbandButton()
        updateBurnMessageButton()

        val groupNameLight: TextView = findViewById(R.id.groupNameLight)
        groupNameLight.text = group!!.name

        // The mute card and the edit entry are shown only while this user is an active member.
        if (!group!!.disbanded!! && group!!.joined && !group!!.removed) {
            muteCard.visibility = View.VISIBLE
            editGroup.visibility = View.VISIBLE
        } else {
            muteCard.visibility = View.GONE
            editGroup.visibility = View.GONE
        }

        // Invites are only offered while the group has fewer than 75 active members
        if (group!!.joined!! && countActiveMembers() < 75) {
            if (group!!.admin!!) {
                inviteToChat.visibility = View.VISIBLE
                editGroup.visibility = View.VISIBLE
                inviteLayout.visibility = View.VISIBLE
            } else {
                editGroup.visibility = View.GONE
                inviteLayout.visibility = View.GONE
            }
        } else {
            inviteLayout.visibility = View.GONE
        }

        mediaFeedRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Each refresh starts a new HandlerThread. The posted task loads the feed and then calls
        // quitSafely, so the thread's looper ends and the thread does not linger.
        HandlerThread("populate-media-feed-conferenceDetailAdapter").let {
            it.start()
            Handler(it.looper).post {
                refreshMediaFeed()
                it.quitSafely()
            }
        }
        group?.let {
            // Only show the group id to admins
            if (it.admin) {
                groupIdText.text = it.jid
            }
            invalidateOptionsMenu()
        }

        // A muted group shows the entry at index 3 of the array. Otherwise the text comes from
        // MuteService for the duration; a null duration reaches it as the string "null", because
        // toString is called on a nullable value.
        val muteTitles: Array<String> = resources.getStringArray(R.array.mute_chat_settings_names)
        val mutedDuration = group?.jid?.let { muteService.getMuteDuration(it) }?.duration
        Timber.d("Current mute duration: $mutedDuration")
        groupMuteDurationTitle.text = if (group?.muted == true) {
            muteTitles[3]
        } else {
            muteService.getMuteText(mutedDuration.toString())
        }
    }

    /**
     * For an active member the button is shown and opens the dialog through
     * GroupDialogClickListener with code 0; otherwise it is hidden.
     */
    private fun updateBurnMessageButton() {
        if (group!!.joined && !group!!.disbanded!! && !group!!.removed) {
            findViewById<View>(R.id.burn_message_button).run {
                visibility = View.VISIBLE
                setOnClickListener(GroupDialogClickListener(this@GroupInfoActivity, 0))
            }
        } else {
            findViewById<View>(R.id.burn_message_button).visibility = View.GONE
        }
    }

    /**
     * The button is hidden only when joined is explicitly false, and nothing here makes it visible
     * again. The label defaults to leave. An admin sees disband when the repository holds no
     * members: 0 stored plus 1 equals 1. With 2 stored, the total is 3 and the label stays leave.
     * The listener is installed in every case.
     */
    private fun updateExitDisbandButton() {
        if (group!!.joined != null && !group!!.joined) {
            exitDisbandButton.visibility = View.GONE
        }
        exitDisbandButtonText.text = resources.getString(R.string.group_info_leave_group)

        if (group!!.admin!!) {
            val groupMembers = groupMemberRepository.getMembers(group?.jid).size + 1
            if (groupMembers == 1)
                exitDisbandButtonText.text = resources.getString(R.string.disband)
        }
        exitDisbandButton.setOnClickListener(
            GroupActionClickListener(this@GroupInfoActivity, 0)
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Fetch theme
        SaltIMApplication.instance
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(SaltIMApplication.getAppTheme())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_info)
        avatar = findViewById(R.id.avatar)
        groupIdText = findViewById(R.id.group_id_text)
        muteCard = findViewById(R.id.mute_card)
        exportLayout = findViewById(R.id.exportLayout)
        mediaFeedRecycler = findViewById(R.id.mediaFeedRecycler)
        participantsRecyclerview = findViewById(R.id.participants_recyclerview)
        participantsViewSwitcher = findViewById(R.id.participants_view_switcher)
        progressBar = findViewById(R.id.progress)
        viewAllTitle = findViewById(R.id.viewAllTitle)
        editGroup = findViewById(R.id.editGroup)
        editImageButton = findViewById(R.id.edit_image_button)
        // The view lookup is repeated; the second assignment gives the same result.
        editImageButton = findViewById(R.id.edit_image_button)
        exitDisbandButton = findViewById(R.id.exitDisbandButton)
        exitDisbandButtonText = findViewById(R.id.exitDisbandButtonText)
        inviteLayout = findViewById(R.id.invite_layout)
        inviteToChat = findViewById(R.id.invite_to_chat)
        mediaLayout = findViewById(R.id.media_layout)
        mediaLayoutSpacing = findViewById(R.id.media_layout_spacing)
        groupMuteDurationTitle = findViewById(R.id.group_mute_duration_title)

        muteCard.setOnClickListener(GroupInfoClickListener(this, 0))

        participantsRecyclerview.isNestedScrollingEnabled = false
        participantsRecyclerview.layoutManager = LinearLayoutManager(this)
        // The check keeps the divider from being added twice. The decoration is added only when
        // the drawable resolves.
        if (participantsRecyclerview.itemDecorationCount == 0) {
            val didi = DividerItemDecoration(participantsRecyclerview.context, DividerItemDecoration.VERTICAL)
            AppCompatResources.getDrawable(this, R.drawable.rv_decoration)?.let {
                didi.setDrawable(it)
                participantsRecyclerview.addItemDecoration(didi)
            }
        }
        val groupId = intent.getStringExtra("GROUP")
        group = groupId?.let {
            groupRepository.getGroup(it)
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar_inner)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.group_info_title)
        }
        toolbar.requestFocus()

        // A null group fails every comparison and takes the else branch, hiding the edit image
        // button.
        if (group?.disbanded == false && group?.joined == true && group?.removed == false) {
            editGroup.setOnClickListener(editClickListener)
            editImageButton.setOnClickListener(editClickListener)
        } else {
            editImageButton.hide()
        }

        val inviteUsersImageButton = findViewById<ImageButton>(R.id.inviteUsersImageButton)
        inviteUsersImageButton.setOnClickListener(inviteClickListener)
        val inviteToChat = findViewById<SaltTextView>(R.id.invite_to_chat)
        inviteToChat.setOnClickListener(inviteClickListener)

        updateBurnMessageButton()
        updateExitDisbandButton()
        // The export entry is wired only when the export preference is on; otherwise it is hidden.
        if (preferences2.isExportChatEnabled) {
            exportLayout.setOnClickListener { exportChat(this) }
        } else {
            exportLayout.hide()
        }
    }

    /**
     * Clearing first resets the muted flag and saves the group; the mute duration is then stored
     * for the jid in both cases. The refresh makes the mute title show the new state.
     */
    override fun onMuteSelected(duration: Long, clearMute: Boolean) {
        if (clearMute) {
            group?.muted = false
            AppDatabase.getGroupDao().update(group)
        }
        group?.jid?.let { jid ->
            muteService.setMute(jid, MuteDuration(duration))
            Timber.d("Group jid : $jid")
        }
        refreshGroupInfo()
    }

    /**
     * The menu is kept for updateCallMenuItem, which the connection callbacks also call; those
     * callbacks rely on this method having run first. The group avatar is set here as well.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_toolbar_phone, menu)
        updateCallMenuItem(menu)
        group?.let { currentGroup ->
            // If we are not a member of the group, don't show call option
            if (currentGroup.joined != null && currentGroup.joined == false) {
                menu.findItem(R.id.launch_voip_call)?.apply { isVisible = false }
            }
            avatar.setGroup(currentGroup)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home closes the screen. A call tap is handled only while XMPP is connected; it returns true
     * even when calls are disabled, while a tap while disconnected falls through to false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.launch_voip_call && SaltIMApplication.AppHelper.isXmppConnected()) {
            pendingCallContact = null
            if (preferences2.isCallsEnabled) {
                if (permissionService.hasCallPermissions()) {
                    startConferenceCall()
                } else {
                    permissionService.requestCallPermissions(this)
                }
            }
            return true
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The call item is hidden when the "allow_groupchat_conference" preference (default true)
        // is off, when calls are off, or when no member can take calls. This method only hides it;
        // updateCallMenuItem is what shows it.
        if (!preferences2.getBoolean("allow_groupchat_conference", true) || !preferences2.isCallsEnabled || !hasCallCapableMember(group!!)) {
            menu.findItem(R.id.launch_voip_call)?.setVisible(false)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        refreshGroupInfo()
    }

    override fun onConnectionEstablished() {
        Timber.d("Connection established")
        refreshGroupInfo()
        updateCallMenuItem(menu)
    }

    override fun onConnectionLost() {
        Timber.d("Connection lost")
        refreshGroupInfo()
        updateCallMenuItem(menu)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupUpdatedEvent) {
        // Group change.
        refreshGroupInfo()
    }

    /**
     * Handles the outcome of a call-permission request. On grant it starts the pending one-to-one
     * call if there is one, otherwise a conference call; on denial it shows a toast.
     */
    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 107) {
            if (permissionService.hasCallPermissions()) {
                pendingCallContact?.let { startCall(this, it, false) } ?: startConferenceCall()
            } else {
                val permissionError = resources.getString(R.string.permissions_cannot_start_call)
                Toast.makeText(this, permissionError, Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConversationEvent) {
        if (group == null) return
        event.conversation?.let { room ->
            if (room.jid == group!!.jid) {
                with(exitDisbandButtonText) {
                    text = group!!.name + getString(R.string.has_been_disbanded)
                }
                exitDisbandButton.setOnClickListener(null)
                exitDisbandButton.isClickable = false
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearAction) {
        refreshGroupInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChatEvents.NamedAction) {
        // Any NamedAction reloads the media feed, on the main thread.
        refreshMediaFeed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupAdminsUpdateFailed(event: GroupAdminsUpdateFailedEvent) {
        // The failure toast appears only when the event's name matches this group's jid.
        val jid = group!!.jid
        if (event.name == jid) {
            Toast.makeText(this, R.string.group_admins_update_failed, Toast.LENGTH_SHORT).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(groupUpdateComplete: GroupUpdateCompleteEvent) {
        Timber.w("Received null group for event GroupUpdateComplete")
    }

    /** Export opens iManage when it is on; otherwise the group's messages are e-mailed as a file. */
    private fun exportChat(activity: GroupInfoActivity) {
        val currentGroup = group ?: return
        if (preferences2.isIManageEnabled) {
            activity.startActivity(Intent(activity, IManageHostActivity::class.java).putExtra("JID", currentGroup.jid))
        } else {
            // FileProvider wraps the export file in a content URI that the mail app can read; the
            // authority string must match the provider declared for the app.
            val attachmentUri = FileProvider.getUriForFile(activity, "com.cascade.secure.fileprovider",
                UtilsService(messageRepository).getExportFile(activity, currentGroup.jid))
            activity.startActivity(AttachmentUtils.getEmailIntentWithAttachment(activity, attachmentUri, currentGroup.name))
        }
    }

    /**
     * Only the members that ConferenceService accepts join the call. With 5 members of whom 3 are
     * supported, a warning toast appears and the call starts with those 3. With none supported,
     * only the second toast appears and no call starts.
     */
    private fun startConferenceCall() {
        val currentGroup = group ?: return
        val groupMembers = groupMemberRepository.getMembers(currentGroup.jid)
        val conferenceMembers = conferenceService.filterSupportedMembers(groupMembers)

        if (conferenceMembers.isNotEmpty()) {
            if (!conferenceService.allSupportConference(groupMembers)) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.some_users_do_not_support_conf_calls),
                    Toast.LENGTH_LONG
                ).show()
            }

            startGroupConference(
                conferenceMembers,
                this
            )
        } else {
            Toast.makeText(
                this,
                resources.getString(R.string.all_users_do_not_support_conf_calls),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Changes the first menu item of menu_toolbar_phone. When disconnected it gets the disabled
     * icon and is hidden. When connected, with calls enabled and a capable member, it gets the
     * normal icon and is shown. In every other case it is left unchanged.
     */
    private fun updateCallMenuItem(menu: Menu) {
        if (!SaltIMApplication.AppHelper.isXmppConnected()) {
            // Disable call menu item if client is not connected to the server
            menu.getItem(0).apply {
                icon = AppCompatResources.getDrawable(this@GroupInfoActivity, R.drawable.ic_call_disabled_toolbar)
                isVisible = false
            }
        } else if (preferences2.isCallsEnabled) {
            val currentGroup = group
            if (currentGroup != null && hasCallCapableMember(currentGroup)) {
                menu.getItem(0).apply {
                    icon = AppCompatResources.getDrawable(this@GroupInfoActivity, R.drawable.ic_call_toolbar)
                    isVisible = true
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: GroupNameUpdateFailedEvent) {
        // The message is a literal string rather than a string resource.
        Toast.makeText(applicationContext,
            "Failed to update group name. Please try again!",
            Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike the GroupEvent handler below, this one also rebuilds the options menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: GroupEvent2) {
        refreshGroupInfo()
        invalidateOptionsMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: GroupEvent) {
        refreshGroupInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttachmentDownloadComplete(event: ChatMessageInfo) {
        if (event.recordTag != null && event.recordTag == group?.jid)
            refreshMediaFeed()
    }

    /** A tap on a member's row offers what can be done with that member; this user's own row offers nothing. */
    inner class ParticipantAdapterCallback {
        /**
         * The option order is view, message, then call if the contact can take calls, then remove
         * and make or remove admin for admin viewers. The same list goes to
         * GroupMemberOptionsListener, so positions shift with the optional entries. A non-admin
         * viewer and a member without calls give 2 options; an admin viewer and a calls-capable
         * contact give 5.
         */
        fun onClick(member: GroupMember) {
            if (member.jid == SaltIMApplication.AppHelper.getXmppAddress()) return
            val contact = contactRepository.getContact(member.jid)
            val options = arrayListOf<String?>(getString(R.string.group_info_view), getString(R.string.group_info_message))
            if (contact?.hasCallsCapability() == true) options.add(getString(R.string.group_info_call))
            if (group?.admin == true) {
                options.add(getString(R.string.group_info_remove))
                options.add(getString(if (member.admin) R.string.group_info_remove_admin else R.string.group_info_make_admin))
            }
            AlertDialog.Builder(this@GroupInfoActivity).setTitle(member.displayName)
                .setItems(options.toTypedArray(), GroupMemberOptionsListener(options, this@GroupInfoActivity, member, contact, group))
                .show()
        }
    }
}
