/*
 * Shows one group chat on top of BaseChatActivity and keeps its header, menu, composer and message
 * list in step with the stored group. The group is found by the "EXTRA_JID" extra through
 * groupRepository. refreshGroup reloads it on the IO dispatcher, stores it on the main thread and
 * invalidates the options menu, so visibility rules for the call and reply items are evaluated
 * again. When the "allow_mentions" flag is on, two TextWatchers share previousText: the first
 * saves the text before the cursor ahead of each edit, and the second compares against it after
 * the edit to remove or suggest @mentions, which a ComposeView draws from
 * viewModel.mentionSuggestions. Outgoing text, edits and files go either to viewModel.messageQueue
 * or to an EventBus post, depending on a feature flag, and incoming EventBus events reload
 * messages or the group.
 */
package com.fenvotor.saltim.conversation.ui.activity

import app.conversation.listeners.NavigationClickListener
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import callbacks.FileSendCallback
import chat.BaseChatActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SettingsStore as AppPreferences
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.NotificationHelper as SaltNotificationHelper
import com.fenvotor.saltim.conversation.viewmodel.GroupConversationActivityViewModel
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import com.fenvotor.saltim.media.camera.CameraActivity
import com.fenvotor.saltim.ui.activities.CaptureActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltEditText
import com.fenvotor.saltim.voip.CallManager
import p9.ConferenceService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import calls.events.actions.ConversationEvent
import calls.events.actions.GroupEvent
import calls.events.actions.GroupEvent2
import calls.events.actions.GroupNameUpdateFailedEvent
import calls.events.actions.GroupUpdateCompleteEvent
import calls.events.actions.GroupUpdatedEvent
import calls.events.actions.MessageRequests
import calls.events.actions.StringHolder
import extensions.clickableArea
import extensions.hide
import extensions.show
import extensions.showToast
import extensions.showToastText
import formatting.getInitials
import app.xmpp.support.LocalUserIdentity
import images.RemoteImage
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.ThreadMode
import payload.MessageMetadata
import repositories.GroupRepository
import timber.log.Timber
import app.audio2.BottomNavUtils

/**
 * Also acts as the GIF listener for its SaltEditText composer, so GIFs picked from the keyboard
 * come back through onGifSelected.
 */
class GroupConversationActivity : BaseChatActivity(), SaltEditText.GifListener {

    /**
     * Obtained through the activity-scoped viewModels() delegate, so the same instance survives
     * configuration changes, and the mention suggestion list lives in it.
     */
    override val viewModel: GroupConversationActivityViewModel by viewModels()

    /**
     * Gives the base class and the event filters below a non-null room id even before group has
     * been loaded.
     */
    override fun getRoomJid(): String = group?.jid ?: ""

    /**
     * group holds the currently loaded group and is replaced by loadGroup and refreshGroup.
     * groupJid keeps the jid read from the extras so that refreshGroup can reload by id.
     */
    var group: Group2? = null
    var groupJid: String? = null
    /**
     * Main-looper handler that owns hideStatusRunnable. updateComposeState removes the runnable
     * through this same instance, so both must stay on one handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    lateinit var groupRepository: GroupRepository
    lateinit var conferenceService: ConferenceService
    /**
     * When it runs, replaces the "tap for info" hint in the toolbar with the sorted member list
     * built by updateOnlineStatus2. onResume schedules it 3 seconds after showing the hint.
     */
    private val hideStatusRunnable = Runnable { updateOnlineStatus2() }
    var chatBar: ConstraintLayout? = null
    var disabledBar: LinearLayout? = null
    var noticeBarText: TextView? = null
    var titleTextView: TextView? = null
    lateinit var compose: SaltEditText
    lateinit var attachmentLayout: ImageView
    lateinit var cameraShort: ImageView
    lateinit var mentionsLayout: FrameLayout
    lateinit var mentionsUnreadCount: TextView
    /**
     * Set by the first mention watcher in beforeTextChanged. previousText is the text from the
     * start up to the cursor as it was before the edit, and the second watcher compares it with
     * the text after the edit.
     */
    var lastTextLength = 0
    var previousText = ""

    /**
     * Draws one mention suggestion row, with either an initials circle or the remote avatar
     * followed by the display name. Tapping the row completes the mention in the composer.
     */
    @Composable
    fun GroupMember(member: GroupMember) {
        Row(
            modifier = Modifier
                .height(70.dp)
                .fillMaxWidth()
                .background(colorResource(R.color.secondaryLight))
                .clickableArea {
                    // substringBeforeLast keeps everything before the final '@' and drops the
                    // partial name after it. For example, "hi @jo" with member "John" becomes "hi
                    // @John ", and the cursor is then moved to the end.
                    val current = compose.text?.toString().orEmpty()
                    compose.setText(current.substringBeforeLast("@") + "@" + member.displayName + " ")
                    compose.setSelection(compose.length())
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.size(16.dp))
                // Members without an image get a 50dp circle filled with the branding accent
                // colour and showing their initials.
                if (member.image.isNullOrEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .background(
                                colorResource(if (isAlternateBranding()) R.color.accent_envestnet else R.color.accent),
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = getInitials(member.displayName),
                            color = Color.White,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // The same branding-dependent drawable is passed for all three painter
                    // arguments of RemoteImage.
                    val placeholder = if (isAlternateBranding()) {
                        R.drawable.ic_conversation_envestnet
                    } else {
                        R.drawable.ic_conversation
                    }
                    RemoteImage(
                        member.image,
                        Modifier.size(50.dp).clip(CircleShape),
                        painterResource(placeholder),
                        painterResource(placeholder),
                        painterResource(placeholder)
                    )
                }
                Spacer(Modifier.size(16.dp))
                Text(
                    text = member.displayName!!,
                    color = colorResource(R.color.mainText),
                    fontSize = 16.sp
                )
            }
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first because the findViewById lookups below need the layout to be
        // in place.
        super.onCreate(savedInstanceState)

        chatBar = findViewById(R.id.chatbar)
        disabledBar = findViewById(R.id.disabledBar)
        noticeBarText = findViewById(R.id.noticeBarText)
        titleTextView = findViewById(R.id.titleTextView)

        compose = findViewById(R.id.compose)

        // Mention handling is opt-in and off by default. Without the flag, no watcher is added and
        // the mentions ComposeView never gets content.
        if (featureConfig.getBoolean("allow_mentions", false)) {
            // Snapshot watcher. beforeTextChanged always runs before the change is applied, so
            // compose.selectionEnd here is still the cursor position from before the edit.
            compose.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    s?.let {
                        lastTextLength = it.length
                        it.subSequence(compose.selectionEnd, lastTextLength).toString()
                        // For example, with "hi @John" and the cursor at the end, previousText
                        // becomes "hi @John" and lastTextLength becomes 8.
                        previousText = it.subSequence(0, compose.selectionEnd).toString()
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {}
            })

            // Works after each edit. If the text before the cursor got shorter, a character was
            // deleted, and a whole mention name is removed. Otherwise text was inserted, and the
            // code checks whether it was typed into a finished name. In either case the suggestion
            // list is then rebuilt from the new text.
            compose.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        if (it.isNotEmpty()) {
                            // Delete whole name
                            if (previousText.length > it.subSequence(0, compose.selectionEnd).toString().length) {
                                // Check if last word contains a mention
                                if (previousText.contains("@")) {
                                    // The part of the old prefix after its last '@', which is the
                                    // name that may just have been shortened.
                                    val lastWord = previousText.split("@").last()
                                    if (group != null) {
                                        // The equal-length check followed by the prefix compare
                                        // amounts to an exact match between lastWord and the
                                        // display name. The first member that matches wins.
                                        for (groupMember in groupMemberRepository.getMembers(group?.jid)) {
                                            if (lastWord.length == groupMember.displayName.length) {
                                                // Worked example: the old prefix "hi @John" has
                                                // length 8 and lastWord is "John". After a backspace
                                                // the new prefix is "hi @Joh" (length 7), so
                                                // delete(8 - 5 = 3, 7) removes "@Joh" and leaves "hi
                                                // ".
                                                if (lastWord == groupMember.displayName.substring(0, lastWord.length)) {
                                                    // Delete the previous mention made
                                                    compose.text?.delete(previousText.length - (lastWord.length + 1), it.subSequence(0, compose.selectionEnd).toString().length)
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Add whole name
                                // Check if last word contains a mention
                                if (previousText.contains("@")) {
                                    // Insertion branch. The old prefix is split at every '@', and
                                    // only the last segment, or the one before a trailing '@', is
                                    // checked against each member.
                                    val lastWords = previousText.split("@")
                                    var isMention = false
                                    // Check if mention was made
                                    if (group != null) {
                                        for (groupMember in groupMemberRepository.getMembers(group?.jid)) {
                                            val user = groupMember.displayName
                                            if (lastWords.isNotEmpty()) {
                                                // An empty last segment means the old prefix ended
                                                // in '@'. For example, "@Joh@" splits into ["",
                                                // "Joh", ""], and prevWord "Joh" counts as a mention
                                                // of a 3-letter member such as "Jon", because all
                                                // but the last character must match.
                                                if (lastWords.last() == "" && lastWords.size > 1) {
                                                    val prevWord = lastWords[lastWords.size - 2]
                                                    if (prevWord.isNotEmpty() && prevWord.last() != ' ' && prevWord.length == user.length) {
                                                        if (prevWord.substring(0, prevWord.length - 1) == user.substring(0, prevWord.length - 1)) {
                                                            isMention = true
                                                            break
                                                        }
                                                    }
                                                } else {
                                                    // A mention is detected when the last segment starts
                                                    // with the member's name and is followed directly by
                                                    // something other than a space. For example, the
                                                    // segment "Johnx" split by "John" gives ["", "x"],
                                                    // and "x" does not start with ' '.
                                                    if (lastWords.last().contains(user)) {
                                                        if (lastWords.last().substring(0, user.length) == user) {
                                                            val splits = lastWords.last().split(user)
                                                            if (splits.isNotEmpty() && splits.last().isNotEmpty()) {
                                                                if (splits.last().first() != ' ') {
                                                                    isMention = true
                                                                    break
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Removes as many characters before the old cursor as were
                                        // just inserted. For example, the old prefix "@Johnx" has
                                        // length 6. After typing "y", selectionEnd is 7, so
                                        // delete(6 - 1 = 5, 6) drops the "x" and leaves "@Johny".
                                        if (isMention) {
                                            // Delete the previous mention made
                                            compose.text?.delete(previousText.length - (compose.selectionEnd - previousText.length), previousText.length)
                                        }
                                    }
                                }
                            }

                            // Suggestions are computed from the text before the cursor as it
                            // stands now, which includes any deletion made above.
                            compose.text?.let { text ->
                                val member = text.subSequence(0, compose.selectionEnd).toString()
                                val users = groupMemberRepository.getMembers(group?.jid)

                                // Add to list of mentions that match
                                val mentions = mutableListOf<GroupMember>()

                                // The list is cleared on every edit, so a prefix without '@'
                                // leaves it empty and the ComposeView draws nothing.
                                viewModel.mentionSuggestions.clear()

                                if (member.contains("@")) {
                                    val splits = member.split("@")
                                    // A prefix ending in '@' lists every member. Otherwise,
                                    // members are kept when "@displayName" contains the last
                                    // segment, ignoring case. For example, "hi @jo" keeps both
                                    // "@John" and "@Joanna".
                                    if (splits.isNotEmpty() && splits.last().isEmpty()) {
                                        // Show all mentions
                                        viewModel.mentionSuggestions.addAll(users)
                                    } else {
                                        // Add matching mentions
                                        for (user in users) {
                                            val userMention = "@${user.displayName}"
                                            if (splits.isNotEmpty()) {
                                                if (splits.last().isNotEmpty()) {
                                                    if (userMention.contains(splits.last(), true)) {
                                                        mentions.add(user)
                                                    }
                                                }
                                            }
                                        }
                                        viewModel.mentionSuggestions.addAll(mentions)
                                    }
                                }
                            }
                        }
                    }
                }
            })

            // Draws one GroupMember row for each current suggestion inside MaterialTheme, and
            // nothing when the list is empty.
            findViewById<ComposeView>(R.id.mentions_view).setContent {
                val suggestions = viewModel.mentionSuggestions
                if (suggestions.size > 0) {
                    MaterialTheme {
                        Column {
                            suggestions.forEach { GroupMember(it) }
                        }
                    }
                }
            }
        }

        attachmentLayout = findViewById<ImageView>(R.id.attachment_layout)
        cameraShort = findViewById<ImageView>(R.id.camera_short)

        // Shows the Up arrow. The custom title view first gets an empty onNoOp2 click handler,
        // which onCreateOptionsMenu later replaces with a NavigationClickListener.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            customView.apply {
                setOnClickListener {
                    onNoOp2()
                }
            }
        }

        // Registers this activity to receive GIFs chosen from the composer keyboard.
        compose.setGotGIF(this)

        mentionsLayout = findViewById(R.id.mentionsLayout)
        mentionsUnreadCount = findViewById(R.id.mentions_unread_count)

        mentionsLayout.setOnClickListener {
        }
    }

    /**
     * Load the group pointed to by the extras bundle
     */
    private fun loadGroup(extras: Bundle?): Group2? {
        groupJid = extras?.getString("EXTRA_JID")
        // The elvis branch handles both a missing extra and a jid the repository can no longer
        // resolve. In both cases finish() is requested and null is returned, so callers still have
        // to deal with a null group.
        return groupJid?.let { groupRepository.getGroup(it) } ?: run {
            finish()
            null
        }
    }

    /**
     * Does nothing while groupJid is unset. A null result from the repository keeps the previous
     * group, and a successful load is stored on the UI thread before the menu is invalidated so
     * that joined and disbanded state apply again.
     */
    private fun refreshGroup() {
        if (groupJid != null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val loaded = groupRepository.getGroup(groupJid!!)
                if (loaded != null) {
                    runOnUiThread {
                        group = loaded
                        invalidateOptionsMenu()
                    }
                }
            }
        }
    }

    /**
     * Also called directly from updateComposeState, from the home item and from back handling. The
     * menu is cleared before each inflate so repeated calls never duplicate items, and it is
     * stored in optionsMenu for updateMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        optionsMenu = menu

        // Selection mode uses the multi-select menu, where reply and forward are hidden when the
        // settings do not allow forwarding.
        if (isSelectionMode) {
            menu.clear()
            menuInflater.inflate(R.menu.menu_multi_mode, menu)
            if (!viewModel.settings.canForward()) {
                menu.findItem(R.id.reply)?.isVisible = false
                menu.findItem(R.id.forward)?.isVisible = false
            }
        } else {
            menu.clear()
            menuInflater.inflate(R.menu.menu_toolbar_phone, menu)

            // The call item appears only if calling is enabled and at least one member's contact
            // reports call capability.
            if (!viewModel.isCallingEnabled() || !hasCallCapableMember()) {
                menu.findItem(R.id.launch_voip_call)?.isVisible = false
            }

            // Set custom view for toolbar
            supportActionBar?.setCustomView(R.layout.centered_title)

            // Puts the "tap for info" hint back into the status line, in white, each time the menu
            // is rebuilt.
            findViewById<TextView?>(R.id.onlineStatusView)?.apply {
                text = getString(R.string.tap_for_info)
                setTextColor(
                    ContextCompat.getColor(this@GroupConversationActivity, android.R.color.white)
                )
            }

            supportActionBar?.let {
                it.customView?.findViewById<AvatarViewGroup?>(R.id.avatar)?.apply {
                    setGroup(group)
                }
                // Tapping the title area hands the click to NavigationClickListener, created with
                // this activity and 0.
                it.customView?.setOnClickListener {
                    NavigationClickListener(this@GroupConversationActivity, 0).onClick(it)
                }
            }

            // Schedules a group reload 3 seconds after each normal-mode menu build. This uses a
            // new main-looper Handler, so removeCallbacks on the handler field does not touch it.
            Handler(Looper.getMainLooper()).postDelayed({
                refreshGroup()
            }, 3000)

            // updateMenu then adjusts item 0 and the call item based on connection and membership.
            updateMenu(menu)
        }

        // The title is set in both menu modes, so group must already be loaded whenever the menu
        // is built.
        findViewById<TextView>(R.id.titleTextView).text = group!!.name

        return true
    }

    /**
     * Works on menu item 0 by position. The checks go in order: offline hides it, a disbanded,
     * unjoined or removed group hides it, and calling with a capable member shows it with the call
     * icon. If none of these apply, its visibility is left as it was. A null menu, meaning none
     * has been created yet, is only logged.
     */
    fun updateMenu(menu: Menu?) {
        if (menu == null) {
            Timber.w("No menu to update yet")
            return
        }

        if (!SaltIMApplication.AppHelper.isXmppConnected()) {
            menu.getItem(0).isVisible = false
        } else if (group!!.disbanded || !group!!.joined || group!!.removed) {
            menu.getItem(0).isVisible = false
        } else if (viewModel.isCallingEnabled() && hasCallCapableMember()) {
            menu.getItem(0).icon = AppCompatResources.getDrawable(
                this,
                R.drawable.ic_call_toolbar
            )
            menu.getItem(0).isVisible = true
        }

        // launch_voip_call is recomputed in every case, from the calling flag, the
        // "allow_groupchat_conference" flag (true by default) and member capability.
        menu.findItem(R.id.launch_voip_call)?.let {
            it.isVisible = (viewModel.isCallingEnabled()
                    && featureConfig.getBoolean("allow_groupchat_conference", true))
                    && viewModel.isCallingEnabled() && hasCallCapableMember()
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // lifecycleScope cancels this coroutine if the activity is destroyed during the 500 ms
        // delay. Otherwise it marks this group as the active room when groupJid is known.
        lifecycleScope.launch {
            delay(500)

            groupJid?.let {
                viewModel.roomManager.setActiveRoom(it)
            }
        }
    }

    override fun onNoOp2() {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the jid under the same "EXTRA_JID" key that loadGroup reads, so
        // onRestoreInstanceState can reload the group.
        outState.putString("EXTRA_JID", group?.jid)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restoring goes through loadGroup, which finishes the activity if the group can no longer
        // be found.
        group = loadGroup(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // && binds tighter than ||. If a loaded group equals a fresh load, the first part is true.
        // Otherwise the group is loaded again and assigned, so it can be loaded twice. A null
        // result from both parts finishes the activity in the else branch.
        if (group != null && group == loadGroup(intent.extras) || loadGroup(intent.extras).also { group = it } != null) {
            refreshGroup()

            group?.let {
                // Cancels two notifications for this group: one whose id is the jid's hash code,
                // and one with the jid as tag and id 3.
                SaltNotificationHelper.cancelNotification(it.jid.hashCode(), this)
            }

            group?.let {
                viewModel.notificationService.notificationManager.cancel(it.jid, 3)
            }

            titleTextView?.also {
                it.text = group?.name
                it.show()
            }

            val onlineStatusView = findViewById<TextView?>(R.id.onlineStatusView)
            onlineStatusView?.text = getString(R.string.tap_for_info)
            onlineStatusView?.setTextColor(
                ContextCompat.getColor(this, android.R.color.white)
            )
            // After 3 seconds, the hint shown above is replaced with the member list through
            // hideStatusRunnable.
            handler.postDelayed(hideStatusRunnable, 3000)

            supportActionBar?.customView?.let {
                it.findViewById<AvatarViewGroup?>(R.id.avatar)?.apply {
                    setGroup(group)
                }
            }

            group?.markRead()
        } else {
            Timber.w("We no longer have the group for this conversation. Finishing!")
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs the resume path directly to reload the group, clear notifications and refresh the
        // header.
        onResume()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        Timber.d("On prepare in group hit")

        // Set before super.onPrepareOptionsMenu so the base class sees the current membership. A
        // missing group counts as not joined.
        isGroupJoined = group?.joined == true

        super.onPrepareOptionsMenu(menu)

        // Hides the call item when group conferencing is turned off, calling is disabled or no
        // member can take calls.
        if (!featureConfig.getBoolean("allow_groupchat_conference", true)
            || !viewModel.isCallingEnabled() || !hasCallCapableMember()
        ) {
            menu.findItem(R.id.launch_voip_call)?.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // The item is always consumed. When offline, only a toast is shown. When calling is
            // disabled or no member can take calls, nothing happens. With no conference active,
            // groups of up to 15 members start a conference, so 15 starts one and 16 shows the
            // "too many users" toast. If a conference is already active, startCall runs instead.
            item.itemId == R.id.launch_voip_call -> {
                if (SaltIMApplication.AppHelper.isXmppConnected()) {
                    if (viewModel.isCallingEnabled() && hasCallCapableMember()) {
                        if (!CallManager.isConferenceCallActive()) {
                            group?.let {
                                val conferenceCallMemberCount =
                                    groupMemberRepository.getMembers(it.jid).size
                                if (conferenceCallMemberCount <= 15) {
                                    startConferenceCall()
                                } else {
                                    showToastText(
                                        this@GroupConversationActivity,
                                        "There are too many users in this group to setIdAndConnect a conference call"
                                    )
                                }
                            }
                        } else {
                            startCall()
                        }
                    }
                } else {
                    showToast(this@GroupConversationActivity, R.string.cannot_perform_while_offline)
                }
                return true
            }
            item.itemId == android.R.id.home -> {
                // In selection mode, Up only leaves selection mode and rebuilds the menu.
                // Otherwise the activity finishes and the item is reported as not handled.
                if (isSelectionMode) {
                    isSelectionMode = !isSelectionMode
                    updateComposeState()
                    optionsMenu?.let {
                        onCreateOptionsMenu(it)
                    }
                    return true
                }
                finish()
                return false
            }
            item.itemId == R.id.copy -> {
                // Turns stored member jids back into "@displayName", which reverses
                // replaceMentions. The clipboard is written only when the "allow_text_copy_paste"
                // preference is on, but selection mode is left in both cases. With no single
                // selected message, nothing changes.
                getSingleSelectedMessage()?.let {
                    val members = groupMemberRepository.getMembers(group?.jid)
                    var messageToCopy = it.body

                    for (member in members) {
                        if (messageToCopy.contains(member.jid)) {
                            messageToCopy =
                                messageToCopy.replace(member.jid, "@${member.displayName}")
                        }
                    }

                    val clipboardHelper = viewModel.clipboardHelper
                    if (AppPreferences.getBoolean("allow_text_copy_paste", false)) {
                        clipboardHelper.clipboardManager.setPrimaryClip(
                            ClipData.newPlainText("msgToCopy", messageToCopy)
                        )
                    }
                    isSelectionMode = false
                    updateComposeState()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Connection changes reload the group and then refresh the call item visibility through
     * updateMenu.
     */
    override fun onConnectionEstablished() {
        Timber.d("Connection established")
        refreshGroup()
        updateMenu(optionsMenu)
    }

    override fun onConnectionLost() {
        Timber.d("Connection lost")
        updateMenu(optionsMenu)
    }

    /**
     * Returns an empty list when no group is loaded. With MPop on, a raw query returns one row per
     * correlation id for this group, with a COUNT(*) column appended. Rows are ordered by
     * composed_time, or by created_time where composed_time is NULL. The jid is bound to the
     * single '?' parameter.
     */
    override fun loadMessages(): List<Message2> {
        var messages: List<Message2> = emptyList()
        if (featureConfig.isMPopEnabled()) {
            group?.let {
                val messageRepository = messageRepository
                val jid = it.jid
                val composedTime = MessageDao.Properties.Composed_time
                val query = org.greenrobot.greendao.internal.SqlUtils.appendColumns(StringBuilder("SELECT "), messageRepository.messageDao.allColumns).append(" , COUNT(*)").append(" FROM MESSAGE")
                    .append(" WHERE ${MessageDao.Properties.Group_jid.columnName} = ?")
                    .append(" GROUP BY ${MessageDao.Properties.Correlation_id.columnName}")
                    .append(" ORDER BY CASE ")
                    .append("WHEN ${composedTime.columnName} IS NULL THEN ${MessageDao.Properties.Created_time.columnName}")
                    .append(" ELSE ${composedTime.columnName} END")
                    .toString()
                messages = org.greenrobot.greendao.query.Query.internalCreate(messageRepository.messageDao, query, arrayOf<Any?>(jid)).list()
            }
        } else {
            group?.let {
                messages = messageRepository.getGroupMessages(it.jid)
            }
        }
        return messages
    }

    /**
     * Reads the jid from the launch intent, not from group, and shows the unread mention count
     * badge or hides it when there are none. Both branches switch to the UI thread, so this can be
     * called from any thread.
     */
    fun loadMessagesFromIntent() {
        val recentMessages = intent.extras?.getString("EXTRA_JID")?.let { jid1 ->
            viewModel.getUnreadMentions(jid1)
        }
        if (recentMessages != null && recentMessages.isNotEmpty()) {
            runOnUiThread {
                mentionsUnreadCount.text = recentMessages.size.toString()
                mentionsLayout.visibility = View.VISIBLE
            }
        } else {
            runOnUiThread {
                mentionsLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Set the online status we are in this chat
     */
    fun updateOnlineStatus2() {
        val nicknames = mutableListOf<String>()
        nicknames.add(getString(R.string.you))
        group?.let { group ->
            groupMemberRepository.getMembers(group.jid).forEach {
                if (it.nickname?.isNotEmpty() == true) {
                    nicknames.add(it.nickname)
                } else {
                    nicknames.add(it.jid)
                }
            }
        }
        nicknames.sort()
        findViewById<TextView?>(R.id.onlineStatusView)?.apply {
            text = nicknames.toString()
            setTextColor(
                ContextCompat.getColor(
                    this@GroupConversationActivity,
                    android.R.color.white
                )
            )
        }
    }

    /**
     * A ConversationEvent for this group switches the composer to the disabled bar with the
     * "disbanded" notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(roomStatus: ConversationEvent) {
        group?.let {
            if (roomStatus.conversation.jid == it.jid) {
                showNotice(true, false)
            }
        }
    }

    /**
     * GIFs are sent through CameraActivity, marked as a GIF that was not taken by the camera and
     * addressed to the group jid.
     */
    override fun onGifSelected(chosenGifUri: Uri) {
        val intent = Intent(this, CameraActivity::class.java)
            .putExtra("IMAGE", chosenGifUri)
            .putExtra("IS_GIF", true)
            .putExtra("EXTRA_CONTACT_JID", group?.jid)
            .putExtra("TAKEN_VIA_CAMERA", false)

        startActivity(intent)
    }

    /**
     * Hides the chat bar and shows the notice bar. disbanded takes precedence over removed, and if
     * neither is set the "you have left" text is used.
     */
    fun showNotice(
        disbanded: Boolean,
        removed: Boolean
    ) {
        chatBar?.let {
            it.hide()
        }
        disabledBar?.let {
            it.show()
        }
        noticeBarText?.text = resources.getString(
            when {
                disbanded -> R.string.gc_disbanded_and_cannot_message
                removed -> R.string.gc_removed_and_cannot_message
                else -> R.string.gc_you_have_left_and_cannot_message
            }
        )
    }

    override fun onReplyClicked(message: Message2) {
        Timber.i("Clicked reply group message: $message")
        super.onReplyClicked(message)
    }

    /**
     * Dragging sets isScrolling. When scrolling stops with the last item both visible and fully
     * visible, the user is at the bottom, so isScrolling is cleared and the jump button hidden.
     * Every scroll step also marks visible mentions as read and hides the scroller badge.
     */
    override fun addScrollListener() {
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            isScrolling = true
                        }
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            val adapter = conversationAdapter
                            if (conversationLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
                                && conversationLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1
                            ) {
                                isScrolling = false
                                moveToNewMessage.hide()
                            }

                            updateMoveToNewVisibility()
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (!isSelectionMode) {
                        moveToNewMessage.show()
                        updateMoveToNewVisibility()
                    }

                    markMentionsRead()

                    scrollerBadge.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Only while the activity is visible, clears unreadMention on every visible message and saves
     * each one with update(). If nothing is visible, the first position is -1, so the range check
     * skips the loop. The mention badge is refreshed in every case.
     */
    fun markMentionsRead() {
        if (visible) {
            val mentionMessages = group?.let { viewModel.getUnreadMentions(it.jid) }

            if (mentionMessages != null && mentionMessages.isNotEmpty()) {
                var position = conversationLayoutManager.findFirstVisibleItemPosition()
                val last = conversationLayoutManager.findLastVisibleItemPosition()
                val messages = conversationAdapter.messages

                while (position in 0..last && position < messages.size) {
                    if (messages[position].unreadMention) {
                        messages[position].unreadMention = false

                        messages[position].update()
                    }
                    position++
                }
            }
        }
        loadMessagesFromIntent()
    }

    /**
     * Rebuilds the options menu for the new selection state and cancels a pending switch from the
     * hint to the member list.
     */
    override fun updateComposeState() {
        super.updateComposeState()
        optionsMenu?.let {
            onCreateOptionsMenu(it)
        }

        handler.removeCallbacks(hideStatusRunnable)
    }

    override fun forwardMessages() {
        // Blocked only when the group is known to be removed or not joined. With no group loaded,
        // both checks are false and the call passes through to the base class.
        if (group?.removed == true || group?.joined == false) {
            Toast.makeText(
                this,
                R.string.cannot_forward_messages_in_left_group,
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        super.forwardMessages()
    }

    override fun burnMessages() {
        if (group?.removed == true || group?.joined == false) {
            Toast.makeText(this, R.string.cannot_burn_messages_in_left_group, Toast.LENGTH_SHORT)
                .show()
            return
        }
        super.burnMessages()
    }

    /**
     * Uses the same guard as forward and burn. After it, only outgoing messages are passed to the
     * base implementation, and other messages are ignored here.
     */
    override fun onMessageReplyRequested(message: Message2) {
        if (group?.removed == true || group?.joined == false) {
            Toast.makeText(this, R.string.cannot_burn_messages_in_left_group, Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (message.outgoing) {
            super.onMessageReplyRequested(message)
        }
    }

    /**
     * Returns true at the first member whose contact exists and has call capability. Members with
     * no contact are skipped, and a missing group gives false.
     */
    fun hasCallCapableMember(): Boolean {
        group?.let {
            val currentIMUser =
                viewModel.memberRepository.getMembers(it.jid)
            var isCapable = false

            for (member in currentIMUser) {
                val contact = viewModel.contactRepository.getContact(member.jid)
                if (contact != null && contact.hasCallsCapability()) {
                    isCapable = true
                    break
                }
            }
            return isCapable
        }
        return false
    }

    override fun openCapture() {
        // Opens the capture screen for this room. The jid is passed under the "JID" key.
        startActivity(Intent(
            this@GroupConversationActivity,
            CaptureActivity::class.java
        ).putExtra("JID", getRoomJid()))
    }

    override fun pickMedia() {
        // Opens the system photo picker limited to images and videos, then closes the attachment
        // menu.
        val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)

        mediaPickerLauncher.launch(request)
        hideAttachmentMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the group jid to the shared result handler, or an empty string when there is no
        // group.
        handleActivityResultData(requestCode, resultCode, data, group?.jid ?: "")
    }

    /**
     * A position highlights that adapter message and inserts a mention for it. A null position
     * with onlyTag set inserts just the tag. Both edits run on the UI thread.
     */
    override fun onMentionSelected(pos: Int?, onlyTag: Boolean) {
        if (pos != null) {
            val adapter = conversationAdapter
            if (adapter.messages.isNotEmpty()) {
                adapter.highlightedMessage = adapter.messages[pos]
            }

            runOnUiThread {
                insertMention(pos)
            }
        } else {
            if (onlyTag) {
                runOnUiThread {
                    mentionTag()
                }
            }
        }
    }

    override fun onNoOp() {

    }

    override fun sendComposedMessage(isDisappearing: Boolean) {
        if (SaltIMApplication.AppHelper.getInstance().isConnected()) {
            // trim { it <= ' ' } strips leading and trailing spaces and control characters. Text
            // containing '@' has its mentions turned into jids before sending. When offline, the
            // text is kept in the composer and a toast is shown.
            val message = compose.text.toString().trim { it <= ' ' }
            if (message.isNotEmpty()) {
                if (message.contains("@")) {
                    sendTextMessage(replaceMentions(message).trim(), isDisappearing)
                } else {
                    sendTextMessage(message, isDisappearing)
                }
                compose.setText("")
                resetComposer()
            }
        } else {
            Timber.v("XMPP is not connected: Not sending message")
            showToast(this@GroupConversationActivity, R.string.offline_group_send)
        }
    }

    /**
     * The recipient list holds only the group jid. A pending reply text is used once as the data
     * attachment, then cleared, and the attachment and camera buttons are shown again.
     * Positionally, the 14th argument is that attachment and the 18th is the disappearing flag.
     */
    override fun sendTextMessage(
        message: String,
        isDisappearing: Boolean
    ) {
        val contact = group?.jid

        // Create simple contact list. We are only sending to a group here...
        val contacts = arrayListOf<String?>()
        contacts.add(contact)
        var dataAttachment: String? = null
        if (replyService.hasText()) {
            dataAttachment = replyService.text
            replyService.text = null
            attachmentLayout.visibility = View.VISIBLE
            cameraShort.visibility = View.VISIBLE
        }

        // With Velvator on, the request goes to the view model's queue, and only when a group is
        // loaded. Otherwise the same request is posted on the default EventBus.
        if (featureConfig.isVelvatorEnabled()) {
            group?.let {
                viewModel.messageQueue.send(
                    MessageRequests.SendMessageRequest(
                        contacts, message, null, null, null, null, null, null, null, false, null, null,
                        null, dataAttachment, false, null, null, isDisappearing, null
                    )
                )
            }
        } else {
            EventBus.getDefault().post(
                MessageRequests.SendMessageRequest(
                    contacts, message, null, null, null, null, null, null, null, false, null, null,
                    null, dataAttachment, false, null, null, isDisappearing, null
                )
            )
        }
    }

    /**
     * Closes the attachment menu on the UI thread and watches the upload result tied to this
     * activity's lifecycle, refreshing the list on each update. A null uri or a missing group is
     * only logged.
     */
    override fun sendFile(uri: Uri?) {
        if (uri != null) {
            group?.let {
                runOnUiThread {
                    hideAttachmentMenu()
                }

                viewModel.fileRepository.sendFile(
                        uri,
                        it.jid,
                        FileSendCallback(viewModel)
                    )
                    .observe(this@GroupConversationActivity) {
                        refreshConversationList()
                    }
                return
            }
        }
        Timber.e("Cannot send file. Group: $group. uri: $uri")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(editingEvent: MessageRequests.EditingEvent) {
        Timber.i("Editing message null? ${editingEvent.message == null}")

        editingEvent.message?.let { message ->
            recyclerView.post {
                compose.setText(message.body)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(roomEvent: GroupEvent) {
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(roomEvent: GroupEvent2) {
        Timber.i("Group update event")
        if (roomEvent.conversation.jid == group?.jid) {
            conversationAdapter.setMessages(loadMessages())
            refreshGroup()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(messageEvent: GroupUpdatedEvent) {
        Timber.i("Roster update event")
        conversationAdapter.setMessages(loadMessages())
        refreshGroup()
    }

    /**
     * Priority 2 lets this subscriber run before lower-priority ones. Without a thread mode it
     * runs on the posting thread, where EventBus allows cancelEventDelivery, so UI work is moved
     * with runOnUiThread. Only events for this group are cancelled and appended.
     */
    @Subscribe(priority = 2)
    fun onEvent(messageEvent: MessageRequests.ConversationRead) {
        val message = messageEvent.conversation
        if (message.group_jid == null) {
            return
        }
        if (message.group_jid == groupJid) {
            EventBus.getDefault().cancelEventDelivery(messageEvent)
            if (message.group_jid == getRoomJid()) {
                runOnUiThread {
                    conversationAdapter.addMessage(message)
                    refreshConversationList()
                }
            }
        }
        runOnUiThread {
            markMentionsRead()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMPopMessageReceived(messageRequest: MessageRequests.IncomingEvent) {
        group?.let {
            if (it.jid == messageRequest.message.group_jid) {
                conversationAdapter.addMessage(messageRequest.message)
                refreshConversationList()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(contactEvent: StringHolder) {
        val needToInvalidate = conversationAdapter.selectionCount() > 0
        group?.let {
            if (contactEvent.value != null && contactEvent.value == it.jid) {
                conversationAdapter.setMessages(emptyList())
                conversationAdapter.setMessages(loadMessages())

                conversationAdapter.selectedItems.clear()

                if (needToInvalidate) {
                    isSelectionMode = false
                    invalidateOptionsMenu()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(roomEvent: MessageRequests.MessageEventTwo) {
        refreshGroup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(groupNameUpdateFailedEvent: GroupNameUpdateFailedEvent) {
        showToastText(
            this@GroupConversationActivity,
            "Failed to update group name. Please try again!"
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(messageQueued: MessageRequests.MessageQueued) {
        val message = messageQueued.message
        if (message != null) {
            if (getRoomJid() == message.group_jid) {
                Timber.v(
                    "MCache - MessageQueued Calling populate for " + message.correlation_id
                )
                conversationAdapter.addMessage(message)
                refreshConversationList()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(updateComplete: GroupUpdateCompleteEvent) {
        Timber.i("Group update complete event")
        refreshGroup()
    }

    fun replaceMentions(msg: String): String {
        var message = msg
        if (featureConfig.getBoolean("allow_mentions", false)) {
            val users = groupMemberRepository.getMembers(group?.jid)

            // Change displayName to id
            for (mention in users) {
                message = message.replace(" @${mention.displayName}", " ${mention.jid}")
                    .replace("@${mention.displayName}", " ${mention.jid}")
            }

            message = message.replace("@" + LocalUserIdentity.username, LocalUserIdentity.jid ?: "")
        }
        return message
    }

    override fun sendTrimmedText() {
        // An edit is sent only while a message is being edited and the trimmed text differs from
        // its body. For any non-empty text, the reply preview is hidden.
        compose.text.toString().trim { it <= ' ' }.let { message ->
            if (message.isNotEmpty()) {
                editingMessage.let {
                    if (it != null && message != it.body) {
                        if (message.contains("@")) {
                            sendEdit(replaceMentions(message).trim(), it)
                        } else {
                            sendEdit(message, it)
                        }
                    }
                }
                hideReplyPreview()
            }
        }
    }

    override fun sendMessage() {
        if (SaltIMApplication.AppHelper.getInstance().isConnected()) {
            super.sendMessage()
        } else {
            Timber.v("XMPP is not connected: Not sending message")
            showToast(this@GroupConversationActivity, R.string.offline_group_send)
        }
    }

    /**
     * Builds a send request that carries a fresh timestamp (4th argument) and the original
     * correlation id (17th argument), with the disappearing flag false, addressed to the group
     * only. It first posts an EditingEvent with the original message, then uses the same queue or
     * EventBus choice as sendTextMessage.
     */
    override fun sendEdit(editedMessage: String, message: Message2) {
        val timeSent = MessageMetadata()
        timeSent.timestamp = BottomNavUtils.formatTimestamp(Date())

        // Create simple contact list. We are only sending to a group here...
        val contacts = arrayListOf<String?>()
        contacts.add(group?.jid)

        val correlationId = message.correlation_id

        EventBus.getDefault().post(MessageRequests.EditingEvent(message))

        if (featureConfig.isVelvatorEnabled()) {
            group?.let {
                viewModel.messageQueue.send(
                    MessageRequests.SendMessageRequest(
                        contacts, editedMessage, null, timeSent, null, null, null, null, null, false, null,
                        null, null, null, false, null, correlationId, false, null
                    )
                )
            }
        } else {
            EventBus.getDefault().post(
                MessageRequests.SendMessageRequest(
                    contacts, editedMessage, null, timeSent, null, null, null, null, null, false, null,
                    null, null, null, false, null, correlationId, false, null
                )
            )
        }
    }

    override fun scrollToBottomDelayed() {
        // The target position is read when the delayed block runs 200 ms later, so messages added
        // in the meantime are included.
        compose.postDelayed({
            recyclerView.smoothScrollToPosition(conversationAdapter.itemCount - 1)
        }, 200)
    }

    /**
     * Finds the oldest unread incoming message that is not a group event, by sent_time, and
     * returns its index among rows collapsed by correlation id, matching the grouped list. For
     * example, correlations A, A, B, then the unread C give 2. If no match is found it returns
     * null, and the group query sets no ordering.
     */
    override fun findFirstUnreadIndex(): Int? {
        val jid = group?.jid ?: return null
        val messageDao = messageRepository.messageDao

        val firstUnread = messageDao.queryBuilder()
            .where(MessageDao.Properties.Group_jid.eq(jid))
            .where(MessageDao.Properties.Group_event.eq(false))
            .where(MessageDao.Properties.Outgoing.eq(false))
            .where(MessageDao.Properties.Read_time.isNull())
            .orderAsc(MessageDao.Properties.Sent_time).limit(1).list()

        if (!firstUnread.isNullOrEmpty()) {
            val groupMessages = messageDao.queryBuilder()
                .where(MessageDao.Properties.Group_jid.eq(jid)).list()

            val distinctCorrelations = mutableListOf<String>()

            var messagesUpUntilUnread = 0

            for (message in groupMessages) {
                if (distinctCorrelations.contains(message.correlation_id)) {
                    continue
                }

                if (message.id == firstUnread[0].id) {
                    return messagesUpUntilUnread
                }

                distinctCorrelations.add(message.correlation_id)
                messagesUpUntilUnread++
            }
        }
        return null
    }

    override fun onBackPressed() {
        // In selection mode, Back only leaves selection mode and rebuilds the menu.
        if (isSelectionMode) {
            isSelectionMode = !isSelectionMode
            updateComposeState()
            optionsMenu?.let {
                onCreateOptionsMenu(it)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Calls only the members that support conferencing. It warns with a long toast when some do
     * not, and shows a different toast when none do.
     */
    override fun startConferenceCall() {
        group?.let {
            val members = groupMemberRepository.getMembers(it.jid)

            val so =
                conferenceService.filterSupportedMembers(
                    members
                )

            if (so.isNotEmpty()) {
                // If there is at least one user, start the conference.
                if (!conferenceService.allSupportConference(
                        members
                    )
                ) {
                    // Show message to the user if one or more users do not support the conference
                    Toast.makeText(
                        this,
                        this@GroupConversationActivity.resources.getString(R.string.some_users_do_not_support_conf_calls),
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Let's start a call with the selected users.
                BottomNavUtils.launchConferenceCall(
                    so,
                    this@GroupConversationActivity
                )
            } else {
                // Tell the user that no users have conference calls.
                Toast.makeText(
                    this,
                    this@GroupConversationActivity.resources.getString(R.string.all_users_do_not_support_conf_calls),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        /**
         * Builds the launch intent with the "EXTRA_JID" key that loadGroup and onSaveInstanceState
         * use.
         */
        fun newIntent(context: Context, roomJid: String): Intent =
            Intent(context, GroupConversationActivity::class.java)
                .putExtra("EXTRA_JID", roomJid)
    }
}
