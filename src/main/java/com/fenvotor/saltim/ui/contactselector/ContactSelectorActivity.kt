/*
 * Lets the user pick contacts in a mode taken from the COMMS_TYPE intent extra, then hands the
 * picked contacts to a conversation, group-creation or call screen. onCreate themes the screen and
 * wires the buttons. It gives the fragment's SelectableContactAdapter its mode and a selection
 * cap, and preloads contacts named by the SELECTED_MEMBERS guid list. The adapter reports changes
 * through onSelectionChanged, which reruns updateSelectionUi to refresh the info bar, the action
 * switcher and which of the single or group buttons are enabled. onClick turns the current
 * selection into an intent or a call; when call permissions are missing it requests them, and
 * handleCallPermissionResult resumes the call for request code 107.
 */
package com.fenvotor.saltim.ui.contactselector

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat

import com.cascade.secure.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.conversation.ui.activity.SingleConversationActivity
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import com.fenvotor.saltim.ui.fragments.ContactSelectorFragment

import permissions.PermissionService

import config.PortalConfig

import p9.ConferenceService

import app.broadcast.SelectableContactAdapter

import app.ui.views.BaseActivity

import app.audio2.BottomNavUtils
import keyboard.KeyboardUtils

import timber.log.Timber

/**
 * Serves as the adapter's selection listener and as the one click listener for the two single
 * buttons, the two group buttons and the new-group action, telling them apart by view id.
 */
open class ContactSelectorActivity : BaseActivity(), SelectableContactAdapter.SelectionListener,
    View.OnClickListener {
    lateinit var singleMessageButton: FloatingActionButton
    lateinit var singleCallButton: FloatingActionButton
    lateinit var groupMessageButton: FloatingActionButton
    lateinit var groupCallButton: FloatingActionButton

    lateinit var participantConverter: ConferenceService
    lateinit var callManager: PermissionService
    lateinit var contactSelectorFragment: ContactSelectorFragment

    /**
     * Mode read from COMMS_TYPE, default 0; it picks the adapter mode, the selection cap and, with
     * 3 mapped to 1, the visible child of actionSwitcher.
     */
    var commsType = 0
    lateinit var selectionModel: SelectableContactAdapter
    /**
     * Replaced by the adapter's selectedContacts on every updateSelectionUi, so it is a snapshot
     * as of the last refresh; onClick builds jids and call participants from it.
     */
    var selectedMembers = ArrayList<Contact>()

    /**
     * Set only by the new_group_action click and cleared by exitGroupCreationMode; while true,
     * action buttons need two selected contacts instead of one and group buttons are shown.
     */
    var isGroupCreationMode = false
    var canCreateGroupChats = false
    lateinit var infoBarTextSwitcher: TextSwitcher
    lateinit var actionSwitcher: ViewSwitcher
    lateinit var messageActionSwitcher: ViewSwitcher
    lateinit var callActionSwitcher: ViewSwitcher

    lateinit var newGroupAction: LinearLayout

    public override fun onCreate(savedInstanceState: Bundle?) {
        val useAlternatePrimaryColor: Boolean = PortalConfig.getProfileName() == "ENVESTNET"
        // Only white-label builds switch theme by profile name; unknown names and non-white-label
        // builds fall back to AppTheme.
        val style = if (SaltIMApplication.isWhiteLabelProfile()) {
            when (PortalConfig.getProfileName()) {
                "WABASH" -> R.style.AppThemeWabash
                "ENVESTNET" -> R.style.AppThemeEnvestnet
                else -> R.style.AppTheme
            }
        } else {
            R.style.AppTheme
        }
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        setTheme(style)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_selector)
        // Read before the mode switch below because the message-mode cap and the new-group action
        // depend on it.
        canCreateGroupChats = SettingsStore.getBoolean("can_create_group_chats", false)

        singleMessageButton = findViewById(R.id.single_message_button)
        singleCallButton = findViewById(R.id.single_call_button)
        // The layout must host a ContactSelectorFragment under this id, since the as cast throws
        // for anything else.
        contactSelectorFragment =
            supportFragmentManager.findFragmentById(R.id.contact_selector_fragment) as ContactSelectorFragment
        groupMessageButton = findViewById(R.id.group_message_layout)
        groupCallButton = findViewById(R.id.group_call_layout)
        infoBarTextSwitcher = findViewById(R.id.infoBarText)
        actionSwitcher = findViewById(R.id.action_switcher)
        messageActionSwitcher = findViewById(R.id.message_action_switcher)
        callActionSwitcher = findViewById(R.id.call_action_switcher)
        newGroupAction = findViewById(R.id.new_group_action)

        // set up click listeners
        singleMessageButton.setOnClickListener(this)
        singleCallButton.setOnClickListener(this)
        groupMessageButton.setOnClickListener(this)
        groupCallButton.setOnClickListener(this)
        newGroupAction.setOnClickListener(this)

        // set title text invisible initially
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // setActionBarTitle searches this custom view for titleTextView, so the custom view must
        // be set before any title is written.
        supportActionBar!!.setCustomView(R.layout.centered_title_selector)
        val color =
            if (useAlternatePrimaryColor) R.color.primary_envestnet else R.color.primary
        supportActionBar!!.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    color
                )
            )
        )

        // setup selection info bar transitions
        infoBarTextSwitcher.setFactory { TextView(this) }

        // May be null or empty; in that case the selection starts empty and only the normal UI
        // update runs.
        val selectedGuids: ArrayList<String>? = intent.getStringArrayListExtra("SELECTED_MEMBERS")
        commsType = intent.getIntExtra("COMMS_TYPE", 0)

        // Init fragment
        selectionModel = contactSelectorFragment.contactAdapter as SelectableContactAdapter
        selectionModel.selectionListener = this
        // The fragment's adapter receives the same mode value so its list behaviour follows the
        // requested mode.
        selectionModel.mode = commsType

        // Set correct action buttons visible
        actionSwitcher.displayedChild =
            if (commsType == 3) 1 else commsType

        // Initialise ui elements
        setActionBarTitle(getString(R.string.select_participants_selector))

        // Set maximum selection value based on mode and related configration
        when (commsType) {
            // group call
            1 -> {
                // These caps must stay in step with updateSelectionUi, which recomputes the cap
                // from commsType instead of reading the adapter: 15 for mode 1, 1 for mode 3 and
                // for mode 0 without group chats, 75 otherwise.
                selectionModel.maxSelection = 15
            }
            2 -> {
                selectionModel.maxSelection = 75
            }
            // message
            0 -> {
                // With group chats allowed, message mode accepts up to 75 contacts and offers the
                // new-group action; otherwise only one contact can be picked.
                selectionModel.maxSelection = if (canCreateGroupChats) 75 else 1
                if (canCreateGroupChats) newGroupAction.visibility = View.VISIBLE
                // Ensure new group mode is not in effect
                isGroupCreationMode = false
            }
            3 -> {
                selectionModel.maxSelection = 1
            }
        }

        // Fill selection model with initial selected contacts and update
        // selection related ui components as appropriate
        if (!selectedGuids.isNullOrEmpty()) {
            // Guids that the repository cannot resolve are skipped, and resolved contacts go
            // straight into the adapter's selected collection.
            selectedGuids.forEach {
                SaltIMApplication.instance.contactRepository.getContact(it)?.let {
                    selectionModel.selected.add(it)
                }
            }

            // Refreshes before the simulated click below so the switchers and button states
            // already reflect the preloaded selection.
            updateSelectionUi()

            // If initial selection greater than 1 and mode is MESSAGE or CALL,
            // simulate correct button press
            when (commsType) {
                1 -> {
                    // The test counts entries in the intent's guid list, so unresolved guids count
                    // toward the threshold of two.
                    if (selectedGuids.size > 1) {
                        // callOnClick runs onClick with this view, so the group call path,
                        // including its permission check, runs as if tapped.
                        groupCallButton.callOnClick()
                    }
                }
                0 -> {
                    if (selectedGuids.size > 1) {
                        groupMessageButton.callOnClick()
                    }
                }
            }
        } else {
            // Otherwise just perform normal update step
            updateSelectionUi()
        }
    }

    /**
     * Brings back the plain message selection: centred title, new-group action visible, group mode
     * off. It then registers a back callback that finishes the activity; the dispatcher runs the
     * most recently added enabled callback first, so this one takes precedence over the group-mode
     * callback.
     */
    fun exitGroupCreationMode() {
        supportActionBar!!.setCustomView(R.layout.centered_title_selector)
        setActionBarTitle(getString(R.string.select_participants_selector))

        // Clears only this snapshot; updateSelectionUi right after refills it from the adapter,
        // whose selection is kept.
        selectedMembers.clear()
        newGroupAction.visibility = View.VISIBLE

        isGroupCreationMode = false
        updateSelectionUi()

        // Back press now closes the selector
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })
    }

    /**
     * Works only while the current custom action bar view contains titleTextView, which both
     * layouts used here must provide.
     */
    fun setActionBarTitle(title: String) {
        val titleTV = supportActionBar!!.customView.findViewById<TextView>(R.id.titleTextView)
        titleTV.text = title
    }

    /**
     * Open so subclasses can change how selection state is shown.
     */
    open fun updateSelectionUi() {
        selectedMembers = selectionModel.selectedContacts
        // Example: mode 0 without group chats gives a cap of 1, so two selected contacts show the
        // deselect text for 1 plus " (2/1)" and hide the actions.
        var maxSelection = if (commsType == 1) 15 else 75
        if (commsType == 3 || (commsType == 0 && !canCreateGroupChats))
            maxSelection = 1
        val limitText = " (" + selectedMembers.size.toString() + "/" + maxSelection.toString() + ")"
        val exceedLimitText =
            getString(R.string.please_deselect) + " " +
                    (selectedMembers.size - maxSelection).toString() + " " +
                    getString(R.string.participants)
        // if we have breached selection limit
        if (selectedMembers.size > maxSelection) {
            infoBarTextSwitcher.setText(exceedLimitText + limitText)
            actionSwitcher.visibility = View.GONE
        } else {
            actionSwitcher.visibility =
                if (selectedMembers.size > if (isGroupCreationMode) 1 else 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            // Example: 15 of 15 in mode 1 shows the maximum-reached text with " (15/15)".
            if (selectedMembers.size == maxSelection) {
                // Always reset text so we ignore animation when we hit the limit
                infoBarTextSwitcher.setText("")
                infoBarTextSwitcher.setText(getString(R.string.maximum_participants_reached) + limitText)
            } else {
                infoBarTextSwitcher.setText(resources.getString(R.string.select_participants) + limitText)
            }

            // enable/disable message/call buttons
            if (actionSwitcher.visibility == View.VISIBLE) {
                // True means group actions: more than one contact, or group creation mode. The
                // single buttons are then disabled and both switchers move to child 1.
                val enabled = selectedMembers.size > 1 || isGroupCreationMode
                singleCallButton.isEnabled = !enabled
                singleMessageButton.isEnabled = !enabled

                // rebind
                if (callActionSwitcher.displayedChild != (if (enabled) 1 else 0) ||
                    messageActionSwitcher.displayedChild != (if (enabled) 1 else 0)) {
                    callActionSwitcher.displayedChild = if (enabled) 1 else 0
                    messageActionSwitcher.displayedChild = if (enabled) 1 else 0
                }
            }
        }
    }

    /**
     * Remaining slots come from the adapter's cap minus the snapshot size; when selection is over
     * the cap, the text is left unchanged.
     */
    fun updateInfoBarForLimit() {
        val selectionLeft: Int = selectionModel.maxSelection -
                selectedMembers.size
        val limitText =
            " (" + selectionModel.selectedContacts.size.toString() +
                    "/" + selectionModel.maxSelection.toString() + ")"

        // if there are more participants available for selection
        if (selectionLeft > 0) {
            infoBarTextSwitcher.setText(getString(R.string.select_participants) + limitText)
        } else if (selectionLeft == 0) {
            infoBarTextSwitcher.setText("")
            infoBarTextSwitcher.setText(getString(R.string.maximum_participants_reached) + limitText)
        }
    }

    /**
     * Each adapter change triggers a full refresh of the selection UI.
     */
    override fun onSelectionChanged() {
        updateSelectionUi()
    }

    /**
     * maxSelection serves as both the plural quantity and the format argument, e.g. 15 picks the
     * plural form and prints 15.
     */
    override fun onSelectionLimitReached(maxSelection: Int) {
        Toast.makeText(
            this,
            resources.getQuantityString(R.plurals.participant_limit_error, maxSelection, maxSelection),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Connection events only produce debug log lines on this screen.
     */
    override fun onConnected() {
        Timber.d("Connection established")
    }

    override fun onDisconnected() {
        Timber.d("Connection lost")
    }

    /**
     * A new_group_action click switches to group creation mode and then continues below; because
     * its id matches none of the when branches, no screen or call is started for it.
     */
    override fun onClick(view: View) {
        // Intercept menu item selects for usability in correct mode
        if (view.id == R.id.new_group_action) {
            isGroupCreationMode = true
            // Hide action which got us here
            newGroupAction.visibility = View.GONE
            // Reinitialise ui elements
            supportActionBar!!.setCustomView(R.layout.start_aligned_title)
            setActionBarTitle(getString(R.string.add_group_members))
            // Set back button behaviour to return us to correct list behaviour
            onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(isGroupCreationMode) {
                    override fun handleOnBackPressed() {
                        // Back to MESSAGE mode contact selection
                        exitGroupCreationMode()
                    }
                })
            updateSelectionUi()
        }

        // With nothing selected, none of the buttons act.
        if (selectionModel.selectedContacts.isEmpty()) return

        // The first selected contact is the target of both single message and single call.
        val forwardContact = selectionModel.selectedContacts[0] as Contact
        val selectedContactsJids = ArrayList<String>()
        // Jids come from the snapshot taken at the last updateSelectionUi.
        for (selectedContact in selectedMembers) {
            selectedContactsJids.add(selectedContact.jid)
        }

        // setup generic intent
        var intent: Intent
        when (view.id) {
            // handle group message button press
            R.id.group_message_layout -> {
                intent = Intent(this, CreateGroupActivity::class.java)
                // Member jids are passed as a String array under EXTRA_GROUP_MEMBER_JIDS.
                intent.putExtra("EXTRA_GROUP_MEMBER_JIDS", selectedContactsJids.toTypedArray())
                startActivity(intent)
                finish()
            }
            // handle group call button press
            R.id.group_call_layout -> {
                // Make sure we have minimum permissions
                if (callManager.hasCallPermissions()) {
                    // Only handle single group call per lifecycle
                    view.setOnClickListener(null)
                    // configure call!
                    val list = participantConverter.toParticipants(selectedMembers)
                    // The screen closes only when startGroupCall reports success.
                    if (BottomNavUtils.startGroupCall(list,this)) finish()
                } else {
                    // Request media permissions, on success function resumed in handleCallPermissionResult
                   callManager.requestCallPermissions(this)
                }
            }
            // handle single message button press
            R.id.single_message_button -> {
                val jid = forwardContact.jid
                intent = Intent(this, SingleConversationActivity::class.java)
                    .putExtra("EXTRA_JID", jid)
                startActivity(intent)
                finish()
            }
            // handle single call button press
            R.id.single_call_button -> {
                if (callManager.hasCallPermissions()) {
                    // getCallManager may return null, in which case no call starts but the screen
                    // still finishes.
                    SaltIMApplication.instance.getCallManager()?.initCallForContact(
                        forwardContact,
                        commsType == 3
                    )
                    finish()
                } else {
                    callManager.requestCallPermissions(this)
                }
            }
        }
    }

    // Handle media permission results for calls started from this screen
    override fun handleCallPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only results for request code 107 are handled here; all others are ignored.
        if (requestCode != 107) return

        if (callManager.hasCallPermissions()) {
            // More than one selected contact resumes the group call path; otherwise the first
            // contact gets a single call.
            if (selectionModel.selectedContacts.size > 1) {
                val list = participantConverter.toParticipants(selectedMembers)
                if (BottomNavUtils.startGroupCall(list,this)) finish()
            } else {
                SaltIMApplication.instance.getCallManager()?.initCallForContact(
                    selectionModel.selectedContacts[0] as Contact,
                    commsType == 3
                )
            }
            // Finishes after either path once permissions are present, whatever startGroupCall
            // returned.
            finish()
        } else {
            // Without the permissions the selection stays in place and the user can tap a call
            // button again.
            Toast.makeText(
                this,
                getString(R.string.permissions_cannot_start_call),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only the default configuration handling runs; no view state is rebuilt here.
        super.onConfigurationChanged(newConfig)
        // nothing required
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar home button leaves group creation mode the same way the back press does.
        if (item.itemId == android.R.id.home && isGroupCreationMode) {
            // Reset correct title layout
            exitGroupCreationMode()
            // Back to MESSAGE mode contact selection
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard when the screen is paused so it does not stay open over the next
        // screen.
        KeyboardUtils.hide(applicationContext, findViewById(R.id.contact_selector_fragment))
    }

    companion object {
        const val INITIAL_COUNT = 0
    }

}
