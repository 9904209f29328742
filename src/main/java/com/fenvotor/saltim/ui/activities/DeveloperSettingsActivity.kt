/*
 * Android developer screen whose switches mirror stored preference values and whose text rows open
 * dialogs, launch other activities, wipe stored sessions or generate test chats. onCreate binds
 * every view and attaches some checked listeners. onResume then loads the stored values through
 * three refresh methods, which also attach the remaining listeners. onCheckedChanged writes a
 * switch's new state back to the inherited preferences object and often calls a refresh method
 * again. onClick dispatches row taps by view id. The views must be bound in onCreate before any
 * refresh runs.
 */
package com.fenvotor.saltim.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.cascade.secure.R

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember

import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

import app.ui.callbacks.DeveloperSettingsActivityBase
import app.ui.callbacks.DialogDismissListener2
import app.ui.callbacks.IndexedDismissListener
import app.ui.callbacks.PinningDialogClickListener
import app.ui.callbacks.ResetPortListener
import app.ui.callbacks.TurnServerConfirmListener
import app.ui.callbacks.TurnServerResetListener

import helpers.CropHelper
import permissions.PermissionService
import config.PortalConfig
import je.PeerConnectionHelper
import devsettings.DevSettingsService
import logging.LoggingSetup
import timber.log.Timber
import ui.dialogs.FontSizeDialog
import time.DateTimeFactory

import java.util.ArrayList
import java.util.UUID

@AndroidEntryPoint
class DeveloperSettingsActivity : DeveloperSettingsActivityBase(),
    View.OnClickListener, FontSizeDialog.FontSizeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These views are lateinit and assigned only in onCreate, so reading one before onCreate has
     * bound it throws UninitializedPropertyAccessException.
     */
    lateinit var enableScreenshotsState: SwitchCompat
    lateinit var enableVideoState: SwitchCompat
    lateinit var enableSessionInfoState: SwitchCompat
    lateinit var enableGlobalFontSizeState: SwitchCompat
    lateinit var enableNotificationPreviews: SwitchCompat
    lateinit var enableTurnState: SwitchCompat
    lateinit var enableStunState: SwitchCompat
    lateinit var forceTurnState: SwitchCompat
    lateinit var changeTurnTitle: TextView
    lateinit var enableVelvatorState: SwitchCompat
    lateinit var audioCapabilitiesTitle: TextView
    lateinit var seeStatsTitle: TextView
    lateinit var remoteLoggingHostTitle: TextView
    lateinit var crashTitle: TextView
    lateinit var enableFakeBroadcastKeys: SwitchCompat
    lateinit var enableInitialAvatars: SwitchCompat

    @Inject
    lateinit var devSettingsService: DevSettingsService

    @Inject
    lateinit var permissionService: PermissionService

    @Inject
    lateinit var loggingService: LoggingSetup
    lateinit var settingsHolder: PeerConnectionHelper

    /**
     * Binds views and attaches click and checked listeners here; the TURN, STUN, velvator and
     * fake-key switches get their listeners later, in the onResume refresh methods.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dev_settings)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back_toolbar_white)

        enableScreenshotsState = findViewById(R.id.enable_screenshots_state)
        enableVideoState = findViewById(R.id.enable_video_state)
        enableSessionInfoState = findViewById(R.id.enable_session_info_state)
        enableGlobalFontSizeState = findViewById(R.id.enable_global_font_size_state)
        enableNotificationPreviews = findViewById(R.id.enable_notification_previews)
        enableTurnState = findViewById(R.id.enable_turn_state)
        enableStunState = findViewById(R.id.enable_stun_state)
        forceTurnState = findViewById(R.id.force_turn_state)
        changeTurnTitle = findViewById(R.id.change_turn_title)
        enableVelvatorState = findViewById(R.id.enable_velvator_state)
        audioCapabilitiesTitle = findViewById(R.id.audio_capabilities_title)
        remoteLoggingHostTitle = findViewById(R.id.remote_logging_host_title)
        seeStatsTitle = findViewById(R.id.see_stats_title)
        crashTitle = findViewById(R.id.crash_title)
        findViewById<TextView>(R.id.wipe_olm_sessions_title).setOnClickListener(this)
        findViewById<TextView>(R.id.create_unread_chats_title).setOnClickListener(this)
        findViewById<TextView>(R.id.create_chats_title).setOnClickListener(this)
        enableFakeBroadcastKeys = findViewById(R.id.enable_fake_broadcast_keys)
        findViewById<TextView>(R.id.create_fake_groups).setOnClickListener(this)
        enableInitialAvatars = findViewById(R.id.enable_initial_avatars)
        findViewById<TextView>(R.id.wipe_olm_sessions_title).setOnClickListener(this)

        // These listeners are attached before any stored value is loaded. When onResume later sets
        // isChecked to a value that differs from the layout default, onCheckedChanged runs and
        // writes that same value back.
        enableScreenshotsState.setOnCheckedChangeListener(this)
        enableVideoState.setOnCheckedChangeListener(this)
        enableSessionInfoState.setOnCheckedChangeListener(this)
        enableGlobalFontSizeState.setOnCheckedChangeListener(this)
        enableNotificationPreviews.setOnCheckedChangeListener(this)
        enableInitialAvatars.setOnCheckedChangeListener(this)
    }

    /**
     * Refreshing here, not only in onCreate, makes the switches show values changed by other
     * screens or by dialogs opened from this one.
     */
    override fun onResume() {
        super.onResume()
        refreshToggleStates()
        refreshTurnStates()
        refreshOptionRows()
    }

    /**
     * Screenshot and video state come from typed accessors on preferences; the other three use
     * string keys that default to false when absent.
     */
    fun refreshToggleStates() {
        enableScreenshotsState.isChecked = preferences.isScreenshotsEnabled
        enableVideoState.isChecked = preferences.isVideoEnabled
        enableSessionInfoState.isChecked =
            preferences.getBoolean("dev_enable_session_info", false)
        enableGlobalFontSizeState.isChecked =
            preferences.getBoolean("global_font_size_enabled", false)
        enableNotificationPreviews.isChecked =
            preferences.getBoolean("allow_notification_previews", false)
    }

    /**
     * Listeners are attached before isChecked is set, so a stored value that differs from the
     * switch calls onCheckedChanged. That handler writes the same value and calls this method
     * again, where nothing differs any more, so the loop stops after one extra pass.
     */
    fun refreshTurnStates() {
        enableStunState.setOnCheckedChangeListener(this)
        enableTurnState.setOnCheckedChangeListener(this)
        // hasOnClickListeners skips re-registering on every onResume; the view keeps the listener
        // set on the first pass.
        if (!changeTurnTitle.hasOnClickListeners()) changeTurnTitle.setOnClickListener(this)
        forceTurnState.setOnCheckedChangeListener(this)
        // STUN and TURN default to enabled; forcing TURN defaults to off.
        enableStunState.isChecked = preferences.getBoolean("stun_enabled", true)
        enableTurnState.isChecked = preferences.getBoolean("turn_enabled", true)
        forceTurnState.isChecked =
            preferences.getBoolean("force_turn_enabled", false)
    }

    /**
     * Attaches row click listeners once and loads the velvator, initial-avatar and fake-key switch
     * values.
     */
    fun refreshOptionRows() {
        if (!seeStatsTitle.hasOnClickListeners()) seeStatsTitle.setOnClickListener(this)
        if (!remoteLoggingHostTitle.hasOnClickListeners()) remoteLoggingHostTitle.setOnClickListener(this)
        if (!crashTitle.hasOnClickListeners()) crashTitle.setOnClickListener(this)
        if (!audioCapabilitiesTitle.hasOnClickListeners()) audioCapabilitiesTitle.setOnClickListener(this)
        if (!audioCapabilitiesTitle.hasOnClickListeners()) audioCapabilitiesTitle.setOnClickListener(this)
        // The velvator switch gets both a click and a checked listener. onClick has no case for
        // its id, so a tap takes effect only through onCheckedChanged.
        if (!enableVelvatorState.hasOnClickListeners()) enableVelvatorState.setOnClickListener(this)
        enableVelvatorState.setOnCheckedChangeListener(this)
        enableVelvatorState.isChecked = preferences.isVelvatorEnabled
        if (!audioCapabilitiesTitle.hasOnClickListeners()) audioCapabilitiesTitle.setOnClickListener(this)
        // The initial-avatars switch already has a checked listener from onCreate. A differing
        // stored value therefore runs saveInitialAvatarsSetting, which calls this method once more
        // with no further change.
        enableInitialAvatars.isChecked = preferences.getBoolean("initial_avatars_enabled", false)
        enableFakeBroadcastKeys.isChecked = preferences.getBoolean("fake_broadcast_keys_enabled", false)
        // The listener is attached after the stored value is set, so loading the value never
        // writes it back.
        enableFakeBroadcastKeys.setOnCheckedChangeListener(this)
    }

    /**
     * Font size changes need no action on this screen.
     */
    override fun onFontSizeChanged() {}

    /**
     * Dispatches by the view id of the toggled switch; a null buttonView matches no branch.
     * CompoundButton only calls this when the checked state actually changes, so setting isChecked
     * to the value a switch already has does not re-enter.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.enable_screenshots_state -> {
                // requestGalleryPermission only starts the request. The preference below is saved
                // right away with the switch's state, whatever the user later answers.
                if (enableScreenshotsState.isChecked && !permissionService.hasGalleryPermission()) {
                    //Request permission to enable State
                    permissionService.requestGalleryPermission(this)
                }
                // Saving and then refreshing sets isChecked to the value just stored, so the
                // refresh produces no second callback.
                preferences.setBoolean("screenshots_enabled", enableScreenshotsState.isChecked)
                refreshToggleStates()
            }
            R.id.enable_video_state -> {
                preferences.setBoolean("video_enabled", enableVideoState.isChecked)
                refreshToggleStates()
            }
            R.id.enable_session_info_state -> {
                preferences.setBoolean("dev_enable_session_info", enableSessionInfoState.isChecked)
            }
            R.id.enable_stun_state -> {
                preferences.setBoolean("stun_enabled", enableStunState.isChecked)
                refreshTurnStates()
            }
            R.id.enable_turn_state -> {
                preferences.setBoolean("turn_enabled", enableTurnState.isChecked)
                refreshTurnStates()
            }
            R.id.force_turn_state -> {
                preferences.setBoolean("force_turn_enabled", forceTurnState.isChecked)
                refreshTurnStates()
            }
            R.id.enable_global_font_size_state -> {
                preferences.setBoolean("global_font_size_enabled", enableGlobalFontSizeState.isChecked)
                refreshToggleStates()
            }
            R.id.enable_notification_previews -> {
                preferences.setBoolean("allow_notification_previews", enableNotificationPreviews.isChecked)
                // One switch drives two stored keys, which always receive the same value.
                preferences.setBoolean("show_notification_previews", enableNotificationPreviews.isChecked)
            }
            R.id.enable_fake_broadcast_keys -> {
                preferences.setBoolean("fake_broadcast_keys_enabled", enableFakeBroadcastKeys.isChecked)
            }
            R.id.enable_initial_avatars -> {
                // Shared with onClick so that both paths store the value, log it and reload the
                // option rows.
                saveInitialAvatarsSetting()
            }
            R.id.enable_velvator_state -> {
                preferences.setBoolean("velvator_enabled", enableVelvatorState.isChecked)
            }
        }
    }

    fun saveInitialAvatarsSetting() {
        preferences.setBoolean("initial_avatars_enabled", enableInitialAvatars.isChecked)
        Timber.i("Initial avatars enabled?: " + enableInitialAvatars.isChecked)
        refreshOptionRows()
    }

    /**
     * Handles row taps by view id; ids with no branch, including a null view, do nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.enable_screenshots_state -> {
                enableScreenshotsState.isChecked = !enableScreenshotsState.isChecked
            }
            R.id.change_turn_title -> {
                // The single-line field is filled with the current TURN server and selects all its
                // text on focus, so typing replaces it. The Confirm and Reset listeners receive
                // this field and the activity and read the text only when pressed.
                val input = AppCompatEditText(this)
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                input.hint = "Enter new TURN server"
                input.setText(PortalConfig.getTurnServer())
                input.setLines(1)
                input.setPadding(40, 40, 40, 40);
                input.gravity = Gravity.TOP
                input.setSelectAllOnFocus(true)

                SaltIMApplication.AppHelper.getInstance()
                val dialogBuilder = AlertDialog.Builder(
                        this,
                        SaltIMApplication.getAlertDialogTheme()
                ).setTitle("TURN Server")
                        .setPositiveButton("Confirm",
                                TurnServerConfirmListener(input, this)
                        )
                        .setNegativeButton("Cancel", DialogDismissListener2())
                        .setNeutralButton("Reset", TurnServerResetListener(input, this))

                // The field must be attached before show, or the dialog would appear without it.
                dialogBuilder.setView(input)
                dialogBuilder.show()
            }
            R.id.audio_capabilities_title -> {
                startActivity(Intent(this, AudioCapabilitiesActivity::class.java))
            }
            R.id.see_stats_title -> {
                startActivity(Intent(this, StatisticsActivity::class.java))
            }
            R.id.remote_logging_host_title -> {

                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Remote logging")

                // A host of null means no remote log host was stored. The field then falls back to
                // the host currently reported by the logging tree provider.
                val host = preferences.getString("remote_log_host", null)
                var portInt: Int = preferences.getInt("remote_log_port", -1)

                val input = AppCompatEditText(this)
                input.setLines(1)
                input.setPadding(40, 40, 40, 40)
                input.gravity = Gravity.TOP
                input.inputType = InputType.TYPE_CLASS_TEXT

                // Use previous attempt if present
                input.setText(host ?: loggingService.timberTreeProvider.getRemoteHost())

                val portText = AppCompatEditText(this)
                portText.setLines(1)
                portText.inputType = InputType.TYPE_CLASS_NUMBER
                portText.setPadding(40, 40, 40, 40)
                portText.gravity = Gravity.TOP

                // -1 is the value returned when the port key is absent. For example, with no
                // stored port the field shows tree.defaultPort; with 5140 stored, it shows 5140.
                if (portInt == -1) {

                    // Use default port or last stored port
                    val tree = loggingService.timberTreeProvider
                    portInt = if (preferences.getInt("remote_log_port", -1) != -1) {
                        preferences.getInt("remote_log_port", -1)
                    } else {
                        tree.defaultPort
                    }
                }
                portText.setText(portInt.toString())

                // This Reset is a plain Button inside the dialog body, not a dialog button, so
                // tapping it does not close the dialog. ResetPortListener receives both text
                // fields.
                val resetButton = Button(this)
                resetButton.text = "Reset"

                resetButton.setOnClickListener(ResetPortListener(this, input, portText))

                val pinningCheckbox = CheckBox(this)
                pinningCheckbox.isChecked =
                    preferences.getBoolean("remore_log_pinning_enabled", false)
                pinningCheckbox.text = "Enable Pinning"
                pinningCheckbox.setTextColor(ContextCompat.getColor(this, R.color.mainText))

                val layout = LinearLayout(this)
                layout.addView(input)
                layout.addView(portText)
                layout.addView(resetButton)
                layout.addView(pinningCheckbox)
                // The vertical orientation stacks host, port, Reset button and pinning checkbox in
                // the order they were added.
                layout.orientation = LinearLayout.VERTICAL
                dialogBuilder.setView(layout)

                // Done hands the host, port and checkbox views to PinningDialogClickListener,
                // which reads them when pressed. Cancel uses IndexedDismissListener with index 0.
                dialogBuilder.setPositiveButton(
                    "Done",
                    PinningDialogClickListener(this, input, portText, pinningCheckbox)
                )
                dialogBuilder.setNegativeButton("Cancel", IndexedDismissListener(0))
                dialogBuilder.show()
            }
            R.id.crash_title -> {
                // Throws an uncaught exception from the click handler on the main thread, which
                // ends the app process.
                throw RuntimeException("Test Crash");
            }
            R.id.wipe_olm_sessions_title -> {
                // deleteAll runs on the calling thread, here the UI thread, before the
                // confirmation message is shown.
                AppDatabase.getOlmSessionRecordDao().deleteAll()
                CropHelper.showMessage(this, "OLM Sessions wiped")
            }
            R.id.enable_initial_avatars -> {
                saveInitialAvatarsSetting()
            }
            R.id.create_unread_chats_title -> {
                // Both rows call the same generator; the boolean argument is the only difference,
                // true for the unread-chats row and false for the chats row.
                devSettingsService.createLargeChats(true)
            }
            R.id.create_chats_title -> {
                devSettingsService.createLargeChats(false)
            }
            R.id.create_fake_groups -> {

                // take(10) keeps at most the first 10 loaded contacts; fewer are all used.
                // The set then removes duplicate contact objects.
                val contacts = AppDatabase.getContactDao().loadAll().take(10).toHashSet()

                // Set up group
                val chats = ArrayList<Group2>()
                val groupRepository = SaltIMApplication.instance.groupRepository

                // Each of the 100 loop passes builds a group with a fresh random UUID as its jid
                // and another as its name, inserts it, then adds one member per contact. For
                // example, 10 contacts give 100 groups and 1000 member inserts; no contacts give
                // 100 groups with no members.
                for (idx in 0..99) {

                    val groupJid = UUID.randomUUID().toString()
                    val group = Group2()
                    group.disbanded = true
                    group.joined = true
                    group.setRemoved(false)
                    group.created_at = DateTimeFactory().toDate()
                    group.updated_at = DateTimeFactory().toDate()
                    group.muted = false
                    group.admin = false
                    group.creatorAlias = "Test User [Main]"
                    group.creatorJid = "test.user+pixel5@xmpp.example"

                    // Random Group Name
                    group.setName(UUID.randomUUID().toString())
                    group.setJid(groupJid)

                    //Insert group into db
                    val roomId = groupRepository.insertGroup(group)

                    // Create group members
                    for (contact in contacts) {
                        // Each member points to its group three ways: the object, the returned row
                        // id and the jid. The contact's jid, friendly name and image are copied
                        // onto it.
                        val member = GroupMember()
                        member.setGroup(group)
                        member.group_id = roomId
                        member.group_jid = groupJid

                        member.hasLeft = false
                        member.admin = false
                        member.jid = contact.jid
                        member.nickname = contact.friendlyName
                        member.image = contact.image

                        // Members are inserted one at a time through the application's member
                        // repository.
                        SaltIMApplication.instance.groupMemberRepository.insertMember(member)

                        // Reset group data
                        group.resetMembers()
                    }
                }

                groupRepository.insertGroups(*chats.toTypedArray())
                Timber.i("Created 100 fake group chats")
            }
        }
    }

    /**
     * Connection state changes need no action on this screen.
     */
    override fun onConnectionEstablished() {}

    override fun onConnectionLost() {}

    /**
     * Only request code 107 has a branch; other codes are ignored.
     */
    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            107 -> {
                val grantedPerms = grantResults[0]
            }
        }
    }
}
