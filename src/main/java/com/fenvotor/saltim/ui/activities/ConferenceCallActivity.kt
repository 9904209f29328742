package com.fenvotor.saltim.ui.activities

import util.setVisible
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity.Companion.CallMode
import com.fenvotor.saltim.services.MediaPlayerService
import ee.CallStateChangedEvent
import contacts.ContactEntry
import callstate.GsmInterruptEvent
import config.PortalConfig
import com.cascade.secure.databinding.CallActivityBinding
import com.cascade.secure.databinding.CallConferenceListBinding
import java.io.Serializable
import app.xmpp.support.LocalUserIdentity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.callbacks.AvatarClickListener
import app.ui.callbacks.CallDetailsClickListener
import app.ui.callbacks.ConferenceCallActivityBase
import app.ui.callbacks.ConferenceEndListener
import app.ui.callbacks.TapForInfoClickListener
import app.messaging.MpopService
import app.broadcast.ConferenceCallersAdapter
import timber.log.Timber
import calls.events.actions.ConferenceDestroyedEvent
import calls.events.actions.ConferenceStateEvent
import com.fenvotor.saltim.voip.ConferenceManager
import calls.events.actions.ContactMap
import calls.events.actions.ReconnectingEvent
import calls.events.actions.RoomDestroyedEvent
import calls.events.actions.TerminateEvent
import calls.events.actions.UserRejectedEvent
import app.conversation.listeners.DialogClickHandler

/**
 * The ConferenceCallActivity manages what is shown in a conference call window, including observers and services. An
 * event-based mechanism is used to update the UI of the conference when events are triggered.
 */
class ConferenceCallActivity : ConferenceCallActivityBase() {

    /*
     **********************************************************************************************
     * 1. Properties
     **********************************************************************************************
     */

    companion object {
        /**
         * Shared by every instance. It is set true in onCreate once the views are bound and false
         * in onStop, so it reports whether a created screen has not yet been stopped.
         */
        var isVisible = false
    }

    /*
     * 1.1 Layout elements
     */
    private lateinit var conferenceParticipantsList: RecyclerView
    private lateinit var callDetails: View
    private lateinit var tapForInfo: TextView

    /*
     * 1.2 Utils
     */
    private lateinit var conferenceCallersAdapter: ConferenceCallersAdapter
    lateinit var mpopService: MpopService
    private var isInfoShown = false
    private var isCallConnected = false
    private var participants: HashMap<String, ContactEntry> = HashMap()
    private var isAdmin = false

    /** The app's conference manager, which opened this screen for its active conference. */
    private val conferenceManager: ConferenceManager
        get() = SaltIMApplication.instance.getConferenceManager()!!

    /**
     * Factory class for creating, starting and launching conference call activity.
     */
    object IntentLauncher {

        /**
         * Sends a `startIntent` to the [ConferenceCallActivity] In addition to the call details, a map of conference
         * participants and whether they are the admin for the conference is also passed through.
         */
        fun start(
            context: Context,
            contactName: String?,
            startTime: Long,
            participants: HashMap<String, ContactEntry>?,
            isAdmin: Boolean)
        {
            Timber.i("[CONF-CALL-LOG] start")
            val intent = IntentLauncher.createIntentWithDetails(
                context,
                contactName,
                startTime,
                participants,
                isAdmin)
            // Replaces the flags with the same set createIntentWithDetails already added. NEW_TASK
            // lets a non-Activity context start this screen, and with CLEAR_TASK any existing task
            // is cleared first.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }

        /**
         * Starts conference activity when the user returns to the app via the conference call notification.
         */
        fun startIncomingFromNotification(context: Context, contactName: String) {
            Timber.i("[CONF-CALL-LOG] startIncomingConferenceFromNotification")
            // Each of these `!!` throws NullPointerException if there is no manager, no active
            // conference or no participant map. Call this only while a conference is active.
            val conferenceManager = SaltIMApplication.instance.getConferenceManager()!!
            val conference = conferenceManager.activeConference!!
            val startTime = conference.startTime
            val isAdmin = conference.isHost
            // Start time, admin flag and participants come from the live conference rather than
            // from the notification, so the reopened screen matches current state.
            val participants = conference.participants!!
            val reopenIntent = createIntentWithDetails(
                context,
                contactName,
                startTime,
                participants,
                isAdmin)
            reopenIntent.putExtra("EXTRA_INCOMING_CONFERENCE_MODE", true)
            reopenIntent.putExtra("EXTRA_ALREADY_ANSWERED", true)
            // No flags are set here; the intent keeps the NEW_TASK, NO_USER_ACTION and CLEAR_TASK
            // flags added by createIntentWithDetails.
            context.startActivity(reopenIntent)
        }

        /**
         * Creates the base `Intent` for the [ConferenceCallActivity] with the contact name added to its extras.
         *
         * @param contactName The name of conference
         * @return `Intent` for the [ConferenceCallActivity]
         */
        fun createStartIntent(
            context: Context,
            contactName: String)
            : Intent {
            Timber.i("[CONF-CALL-LOG] createStartIntent (context,name)")
            val intent = Intent(context, ConferenceCallActivity::class.java)
            // This is the only builder that writes EXTRA_CONTACT_NAME, which onCreate and the name
            // updates read in INCOMING mode. createIntentWithDetails writes the name under
            // EXTRA_CALLER instead.
            intent.putExtra("EXTRA_CONTACT_NAME", contactName)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

        /**
         * Creates the base `Intent` for the [ConferenceCallActivity] and adds call details, such as contactName, start
         * time, participants and whether the user is the conference admin to the `Intent`'s extras.
         *
         * @param contactName The contact's name
         * @param startTime The start time of the call
         * @param participants The participants in the conference
         * @param isAdmin Whether the user is the conference admin or not.
         * @return `Intent` for the [ConferenceCallActivity]
         */
        fun createIntentWithDetails(
            context: Context,
            contactName: String?,
            startTime: Long,
            participants: Map<String, ContactEntry>?,
            isAdmin: Boolean)
            : Intent {
            Timber.i("[CONF-CALL-LOG] createStartIntent (context,name,startTime,participants,isAdmin")
            val intent = Intent(context, ConferenceCallActivity::class.java)
            intent.putExtra("EXTRA_CALLER", contactName)
            intent.putExtra("EXTRA_CALL_TIME", startTime)
            // The cast selects the Serializable overload of putExtra. A null map passes through as
            // null. A non-null map that is not Serializable at runtime throws ClassCastException.
            intent.putExtra("EXTRA_PARTICIPANTS", participants as Serializable?)
            intent.putExtra("EXTRA_IS_ADMIN", isAdmin)
            // addFlags ORs these in, so flags already on the intent are kept.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return intent
        }

        /**
         * Creates and returns an `Intent` to reopen the [ConferenceCallActivity] from the ongoing call
         * notification. The updated `Intent` contains details of the ongoing conference and the reopen flag.
         *
         * @param context The context to create the `Intent` in
         * @param contactName The name of the contact
         * @param startTime The start time of the call
         * @param participants The participants in the conference
         * @param isAdmin Whether the user is an admin for the conference
         * @return `Intent` with details of the ongoing conference call and the reopen flag
         */
        fun createReopenIntent(
            context: Context,
            contactName: String,
            startTime: Long,
            participants: HashMap<String, ContactEntry>,
            isAdmin: Boolean)
            : Intent {
            Timber.i("[CONF-CALL-LOG] createStartFromNotificationIntent")
            // Writes the name under both EXTRA_CONTACT_NAME and EXTRA_CALLER, and adds
            // EXTRA_IS_REOPEN on top of the details.
            return createStartIntent(context, contactName)
                .putExtra("EXTRA_CALLER", contactName)
                .putExtra("EXTRA_CALL_TIME", startTime)
                .putExtra("EXTRA_PARTICIPANTS", participants)
                .putExtra("EXTRA_IS_REOPEN", true)
                .putExtra("EXTRA_IS_ADMIN", isAdmin)
        }
    }

    // Call control handlers

    fun hasActiveCall(): Boolean {
        val conference = conferenceManager.activeConference
        // With no active conference this reports no call rather than failing.
        return conference != null && conference.isInProgress()
    }

    override fun isSpeakerOn(): Boolean {
        // Throws NullPointerException if the conference manager has no audio router.
        val audioRouter = conferenceManager.callAudioRouter!!
        return audioRouter.speakerOn
    }

    override fun userPressedMute() {
        Timber.i("[CONF-CALL-LOG] userPressedMute")
        // The flag is flipped first, so the microphone is enabled exactly when the new state is
        // unmuted.
        wasMuted = !wasMuted
        ConferenceManager.setMicrophoneState(wasMuted)
        callActionButtonService.setMuteState(muteButton, wasMuted)
    }

    override fun userPressedHangup() {
        // From here on this screen gets no bus events, including while the admin dialog below is
        // open. The TerminateEvent handler also arrives here, so it cannot re-enter through the
        // bus.
        EventBus.getDefault().unregister(this)

        // The admin chooses between terminating for everyone and only leaving. The early return
        // keeps the screen open until a dialog button is pressed.
        if (conferenceManager.activeConference?.isHost == true) {
            val alertDialogBuilder = AlertDialog.Builder(this, SaltIMApplication.getAlertDialogTheme())
            alertDialogBuilder.setTitle(R.string.terminate_call_dialog_title)
            alertDialogBuilder.setMessage(R.string.terminate_call_dialog_msg)
            alertDialogBuilder.setPositiveButton(R.string.terminate_call_dialog_term_optn, ConferenceEndListener(this))
            alertDialogBuilder.setNegativeButton(R.string.terminate_call_dialog_leave_optn, DialogClickHandler(this, 1))
            alertDialogBuilder.show()
            return
        }

        // Non-admin hangup ends the conference locally, stops alert media and closes the screen.
        conferenceManager.onConferenceTerminated()
        MediaPlayerService.stop(this)
        finish()
    }

    /**
     * Intentionally empty; every call mode hides the hold button.
     */
    override fun userPressedHold() {
    }

    override fun userPressedReject() {
        conferenceManager.rejectCall()
        cancelVibration()
        finish()
    }

    override fun userPressedSpeaker() {
        speakerOn = !speakerOn
        EventBus.getDefault().post(ConferenceStateEvent(speakerOn))
        callActionButtonService.setSpeakerState(speakerButton, speakerOn)
    }

    override fun userPressedAnswer() {
        Timber.i("[CONF-CALL-LOG] userPressedAnswer()")
        val conference = conferenceManager.activeConference
        when {
            // The user has already joined, so only the UI and the vibration change and the
            // conference is not accepted again.
            conference?.isOngoing == true -> {
                Timber.i("[CONF-CALL-LOG] userPressedAnswer() -> We're already in a conf so just UI transition")
                showCallAnsweredLayout()
                cancelVibration()
            }
            else -> {
                Timber.i("[CONF-CALL-LOG] userPressedAnswer() We have no active conference, join()")
                // Without all permissions the accept is deferred. onRequestPermissionsResult
                // accepts the call once they are granted, and vibration stops either way.
                if (permissionService.hasAllCallPermissions()) {
                    Timber.i("[CONF-CALL-LOG] userPressedAnswer() accepting call as we have all required permissions")
                    conferenceManager.onConferenceAccepted()
                    showCallAnsweredLayout()
                } else {
                    Timber.i("[CONF-CALL-LOG] userPressedAnswer() cannot accept call as we do not have all required permissions. Requesting.")
                    permissionService.requestCallPermissions(this)
                }
                cancelVibration()
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Only the conference admin gets this listener on the invite button
        if (view?.id == R.id.invite_button && conferenceManager.activeConference != null) {
            val intent = Intent(this, ConferenceInviteSelectorActivity::class.java)
            intent.putExtra("CONFERENCE_MEMBERS", participants).putExtra("COMMS_TYPE", 2)
            startActivity(intent)
        }
    }

    /*
     **********************************************************************************************
     * 2.1 - Activity lifecycle
     **********************************************************************************************
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.i("[CONF-CALL-LOG] onCreate")

        // The theme must be set before super.onCreate, or views inflated there would not pick it
        // up.
        setTheme(if (PortalConfig.getProfileName() == "ENVESTNET")
            R.style.CallTheme else R.style.CallThemeEnvestnet)

        super.onCreate(savedInstanceState)
        EventBus.getDefault().unregister(callStatusUIReceiver)

        // Calling finish() inside onCreate skips onStart and onResume. The lateinit views below
        // then stay unassigned, which is why later code checks isInitialized.
        if (conferenceManager.activeConference == null) {
            Timber.w("[CONF-CALL-LOG] Attempted to open conference call activity with no active conference.")
            finish()
            return
        }

        conferenceParticipantsList = findViewById(R.id.conference_participants_list)
        callerName = findViewById(R.id.caller_name)
        callDetails = findViewById(R.id.call_details)
        callDuration = findViewById(R.id.call_duration)
        callStatus = findViewById(R.id.call_status)
        tapForInfo = findViewById(R.id.tap_for_info)
        actionButtons = findViewById(R.id.action_buttons)
        root = findViewById(R.id.root)
        isVisible = true

        // Participants layout manager
        val layoutManager = LinearLayoutManager(this)
        conferenceParticipantsList.layoutManager = layoutManager
        conferenceCallersAdapter =
            ConferenceCallersAdapter(this, mpopService, preferenceService)
        conferenceParticipantsList.adapter = conferenceCallersAdapter

        // Defaults to false when the extra or the extras are missing.
        isAdmin = intent?.extras?.getBoolean("EXTRA_IS_ADMIN") ?: false
        if (!isAdmin) {
            // Non-admins see a dimmed invite button, and their click goes to AvatarClickListener
            // instead of opening the invite selector.
            inviteButton.alpha = .5f
        }
        inviteButton.setOnClickListener(if (isAdmin) this else AvatarClickListener(this, 0))
        callerName.text = if (callMode == CallMode.INCOMING)
            intent.getStringExtra("EXTRA_CONTACT_NAME") else getParticipantNames()
        callTypeIcon.setAvatar(null)
    }

    override fun onStart() {
        super.onStart()
        // The diagnostics toast is shown only with local dev mode enabled.
        if (!preferenceService.isLocalDevModeEnabled()) // dev settings
            return

        // Shows the STUN/TURN settings and the ICE servers in a toast when dev settings are enabled
        val debugMessage = StringBuilder().apply {
            // Each `!!` throws if the conference manager has no preferences or ICE server list.
            append("STUN enabled?: ").append(conferenceManager.preferences!!.isStunEnabled)
            append("\nTURN enabled?: ").append(conferenceManager.preferences!!.isTurnEnabled)
            append("\nFORCE TURN enabled?: ").append(conferenceManager.preferences!!.forceTurnEnabled)
            append("\nICE Servers: ").apply { conferenceManager.getIceServers()!!.forEach { append(it).append("\n") } }
        }.toString()
        Toast.makeText(this, debugMessage, Toast.LENGTH_SHORT).show()
    }
    override fun onResume() {
        Timber.i("[CONF-CALL-LOG] onResume")
        super.onResume()

        // If the call is outgoing, start playback of call alert media
        if (callMode == CallMode.OUTGOING) {
            // Outgoing alert media keeps playing until a ContactMap arrives with someone joined,
            // or until the call ends.
            startService(Intent(this, MediaPlayerService::class.java))
        }

        // Update call controls based on whether the user muted or put on speaker
        Timber.i("[CONF-CALL-LOG] setMuteButton isOnMute?$wasMuted")
        callActionButtonService.setMuteState(muteButton, wasMuted)
        speakerOn = isSpeakerOn()
        callActionButtonService.setSpeakerState(speakerButton, isSpeakerOn())

        // Every mode hides video and hold and shows invite. Modes differ only in the status text
        // and the info controls.
        when (callMode) {
            CallMode.OUTGOING -> {
                Timber.i("[CONF-CALL-LOG] setupOutgoingConference")
                // Show the invite button and the waiting status
                videoButton.visibility = View.GONE
                holdButton.visibility = View.GONE
                inviteButton.visibility = View.VISIBLE
                callStatus.setText(R.string.conference_status_waiting)
                callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
                // Info stays hidden and unclickable while waiting, until showInfoButtons runs
                // after someone joins.
                tapForInfo.visibility = View.GONE

                // Listeners
                tapForInfo.setOnClickListener(null)
                callDetails.setOnClickListener(null)

                callActionButtonService.reset()
                callActionButtonService.showDefaultButtons()
                callActionButtonService.showConferenceButtons()
                callActionButtonService.setMuteState(muteButton, wasMuted)
                callActionButtonService.setSpeakerState(speakerButton, isSpeakerOn())
                callActionButtonService.setupInviteButton(inviteButton)
            }
            CallMode.ONGOING -> {
                Timber.i("[CONF-CALL-LOG] setupConference")
                // Show all items (avatars, names, status, call controls etc.)
                videoButton.visibility = View.GONE
                holdButton.visibility = View.GONE
                inviteButton.visibility = View.VISIBLE
                callDuration.visibility = View.VISIBLE
                callStatus.text = getString(R.string.conference_status_ongoing)
                callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
                showInfoButtons()

                // Show call buttons
                callActionButtonService.reset()
                callActionButtonService.showDefaultButtons()
                callActionButtonService.showConferenceButtons()
                callActionButtonService.setMuteState(muteButton, wasMuted)
                callActionButtonService.setSpeakerState(speakerButton, isSpeakerOn())
                callActionButtonService.setupInviteButton(inviteButton)
            }
            CallMode.INCOMING -> {
                Timber.i("[CONF-CALL-LOG] setupIncomingConference")

                // Show the incoming conference call status text
                callStatus.text = getString(R.string.incoming_conference_call)
                callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
                videoButton.visibility = View.GONE
                holdButton.visibility = View.GONE
                inviteButton.visibility = View.VISIBLE

                // Show call buttons
                callActionButtonService.reset()
                callActionButtonService.showDefaultButtons()
                callActionButtonService.showConferenceButtons()
                callActionButtonService.setMuteState(muteButton, wasMuted)
                callActionButtonService.setSpeakerState(speakerButton, isSpeakerOn())
                callActionButtonService.setupInviteButton(inviteButton)
            }
        }

        if (!preferenceService.isVideoEnabled()) {
            hideVideoViews()
        }

        // Whatever the mode, an ongoing conference shows the info controls and starts the timer.
        conferenceManager.activeConference?.run {
            if (isOngoing) {
                Timber.i("[CONF-CALL-LOG] Conference is ongoing. Showing tap for info")
                showInfoButtons()
                startTimer()
            }
        }

        // The generic info button is never shown on this screen. Call details are reached through
        // tapForInfo instead.
        infoButton.setVisible(false)
    }

    override fun onStop() {
        super.onStop()
        isVisible = false
    }

    override fun handlePermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        // requestCode is not checked. Any result that leaves all permissions granted accepts the
        // call and switches to ONGOING.
        // If the user accepts all permissions for a call, accept the call
        if (permissionService.hasAllCallPermissions()) {
            callMode = CallMode.ONGOING
            conferenceManager.onConferenceAccepted()
            showCallAnsweredLayout()
            cancelVibration()
        }
    }

    /*
    Event handlers
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(userChange: ContactMap) {
        Timber.i("[CONF-CALL-LOG] Received userChange event")
        val participants = userChange.contacts
        // If the conference contains participants and we are waiting for someone to join
        if (participants.isNotEmpty() && !isCallConnected) {
            Timber.i("[CONF-CALL-LOG] participants not empty and call not connected")
            // An entry counts as joined only when its isJoined is true; null counts as not joined.
            val anyJoined = participants.any { isJoined -> participants[isJoined.key]?.isJoined ?: false }
            if (!anyJoined) {
                // While nobody has joined, the participant list, name and status are left as they
                // are.
                return
            }
            Timber.i("[CONF-CALL-LOG] starting call timer and setting isCallConnected to true")
            startTimer()
            // Nothing here resets this flag, so this block runs at most once per screen instance.
            isCallConnected = true
            MediaPlayerService.stop(this)
            showInfoButtons()
            Timber.i("[CONF-CALL-LOG] calling setMicrophoneState from userChange")
            // The microphone is opened only when the first participant joins, and a mute chosen
            // earlier is kept.
            ConferenceManager.setMicrophoneState(wasMuted)
            callActionButtonService.setEnabledState(muteButton, true)
            callActionButtonService.setEnabledState(speakerButton, true)
        }

        if (conferenceManager.activeConference?.isOngoing == true) {
            Timber.i("[CONF-CALL-LOG] setting call mode to ongoing")
            callMode = CallMode.ONGOING
        }

        // Unchecked cast: if the event's map is not a HashMap at runtime, this throws
        // ClassCastException.
        this.participants = participants as HashMap<String, ContactEntry>
        // The adapter is assigned late in onCreate and not at all when onCreate returns early.
        if (::conferenceCallersAdapter.isInitialized) {
            this.conferenceCallersAdapter.update(this.participants)
        }
        callerName.text = if (callMode == CallMode.INCOMING) intent.getStringExtra("EXTRA_CONTACT_NAME") else getParticipantNames()
        callDuration.visibility = View.VISIBLE
        callStatus.text = resources.getString(
            when (callMode) {
                CallMode.OUTGOING -> {
                    R.string.conference_status_waiting
                }
                CallMode.ONGOING -> {
                    R.string.conference_status_ongoing
                }
                CallMode.INCOMING -> {
                    R.string.incoming_conference_call
                }
            }
        )

        // Stopped on every update, so alert media never outlives a participant change.
        MediaPlayerService.stop(this)
    }

    /**
     * While reconnecting the participant list is emptied. Reconnecting does not refill it; the
     * next ContactMap does.
     */
    fun setReconnecting(reconnecting: Boolean) {
        if (reconnecting) {
            callStatus.setTextColor(ContextCompat.getColor(this, R.color.negative))
            callStatus.setText(R.string.conference_status_reconnecting)
            if (::conferenceCallersAdapter.isInitialized) {
                conferenceCallersAdapter.participants = ArrayList()
                conferenceCallersAdapter.notifyDataSetChanged()
            }
        } else {
            callStatus.setTextColor(ContextCompat.getColor(this, R.color.positive))
            callStatus.setText(R.string.conference_status_ongoing)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    override fun onEventMainThread(callStateChanged: CallStateChangedEvent) {
        super.onEventMainThread(callStateChanged)
        when (callStateChanged.status) {
            "CALL_STATUS_RECONNECTING" -> {
                // Passes the reconnect state on to other bus subscribers before the UI changes.
                EventBus.getDefault().post(ReconnectingEvent())
                setReconnecting(true)
            }
            "CALL_STATUS_ONGOING", "CALL_STATUS_RECONNECTED" -> {
                setReconnecting(false)
                Timber.i("[CONF-CALL-LOG] call state ONGOING || RECONNECTED. call connected = true")
                isCallConnected = true
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(terminate: TerminateEvent) {
        // For an admin this shows the terminate/leave dialog instead of closing the screen right
        // away.
        stopTimer()
        Timber.i("[CONF-CALL-LOG] calling userPressedHangup on behalf of user as we caught a Terminate event")
        userPressedHangup()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(gsmInterrupt: GsmInterruptEvent) {
        // Not sticky, so only an interrupt posted while this screen is registered ends the
        // conference.
        conferenceManager.onConferenceTerminated()
        MediaPlayerService.stop(this)
        finish()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(roomDestroyed: RoomDestroyedEvent) {
        stopTimer()
        callStatus.setText(R.string.conference_status_destroyed)
        callStatus.setTextColor(ContextCompat.getColor(this, R.color.negative))
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ConferenceDestroyedEvent) {
        stopTimer()
        this.finish()
        Toast.makeText(this, R.string.conference_status_destroyed, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUserRejected(userRejected: UserRejectedEvent) {
        cancelVibration()
        finish()
    }

    /**
     * Shows the buttons that are used to display information about the call (call details and the "Tap for info button")
     */
    fun showInfoButtons() {
        // These guards let the method run safely before the views are bound or after onCreate
        // returned early.
        if (this::tapForInfo.isInitialized) {
            tapForInfo.visibility = View.VISIBLE
            tapForInfo.setOnClickListener(TapForInfoClickListener(this, 0))
        }
        if (this::callDetails.isInitialized) {
            callDetails.visibility = View.VISIBLE
            callDetails.setOnClickListener(CallDetailsClickListener(this, 0))
        }
    }

    /**
     * Adds the names of the conference participants to a string value that is displayed in place of the remote name
     */
    fun getParticipantNames(): String {
        val conference = conferenceManager.activeConference
        // Stays empty when there is no active conference.
        var participantNames = ""
        if (conference != null) {
            val contacts: List<ContactEntry> =
                if (mpopService.isMPopEnabled()) {
                    // Skip participants with the local user's nickname or a nickname that is already listed
                    val seenNames = ArrayList<String?>()
                    // Seeding the local alias drops the local user. Any later entry whose nickname
                    // was already seen is dropped too, so one name shows once.
                    seenNames.add(LocalUserIdentity.alias)
                    val uniqueContacts = ArrayList<ContactEntry>()
                    for (contact in conference.participants.values) {
                        if (!seenNames.contains(contact.nickname)) {
                            uniqueContacts.add(contact)
                            seenNames.add(contact.nickname)
                        }
                    }
                    uniqueContacts
                }
                else conference.participants.values.toList()
            val names = StringBuilder()
            // The range includes contacts.size, and that last index matches no branch. For A, B, C
            // this gives "A, B, C"; an empty list gives "".
            for (i in 0..contacts.size) {
                when {
                    i < contacts.size - 1 -> {
                        // Add a comma and a space after each name
                        names.append(contacts[i].nickname)
                        names.append(", ")
                    }
                    i == contacts.size - 1 -> {
                        // Don't add a comma after the last name
                        names.append(contacts[i].nickname)
                    }
                }
            }
            participantNames = names.toString()
        }
        return participantNames
    }

    /**
     * Toggles the layout that is used to display more information about the call. The layout changes from the calling
     * view to a list of the current call participants.
     */
    fun toggleInfoLayout() {
        // Both layouts are inflated on every toggle only to read their constraints; the inflated
        // views are never attached.
        val constraints = ConstraintSet()
        // Used to show the main calling layout
        constraints.clone(
            DataBindingUtil.inflate<CallActivityBinding>(
                layoutInflater,
                R.layout.activity_call, null, false).apply {
                // The layout's binding uses callActionButtonService, so it is set on the throwaway
                // binding too.
                this.callActionButtonService = this@ConferenceCallActivity.callActionButtonService
            }.root as ConstraintLayout)

        // Used to show the caller list for conference calls
        val listConstraints = ConstraintSet()
        listConstraints.clone(DataBindingUtil.inflate<CallConferenceListBinding>(layoutInflater, R.layout.activity_call_conference_list, null, false).root as ConstraintLayout)

        TransitionManager.beginDelayedTransition(root)

        // When the list is showing, this toggle returns to the call layout; otherwise it switches
        // to the list.
        val applied = if (isInfoShown) constraints else listConstraints
        applied.applyTo(root)

        isInfoShown = !isInfoShown
        // Show the tap for info button again when the info layout is closed
        if (!isInfoShown) {
            tapForInfo.visibility = View.VISIBLE
        }

        // Hide the hold and info buttons and keep the invite button visible
        holdButton.setVisible(false)
        inviteButton.setVisible(true)
        infoButton.setVisible(false)
    }

    override fun showCallAnsweredLayout() {
        val constraints = ConstraintSet()
        // Constraints are loaded straight from the layout resource without inflating it.
        constraints.load(this, R.layout.activity_call)
        TransitionManager.beginDelayedTransition(root)
        constraints.applyTo(root)
        callerName.text = if (callMode == CallMode.INCOMING) intent.getStringExtra("EXTRA_CONTACT_NAME") else getParticipantNames()
        callDuration.visibility = View.VISIBLE
        showInfoButtons()
        actionButtons.visibility = View.VISIBLE
        holdButton.visibility = View.GONE
        inviteButton.visibility = View.VISIBLE
    }

    override fun userPressedBack() {
        // If the info layout is shown when the back button is pressed, show the main UI, otherwise close the Activity
        if (isInfoShown) {
            toggleInfoLayout()
        } else {
            super.userPressedBack()
        }
    }
}
