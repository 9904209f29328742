/*
 * Runs the one-to-one call screen for incoming, outgoing and ongoing calls, including its layout,
 * video renderers, call timer and action buttons. onCreate inflates one of three layouts based on
 * intent extras and picks a CallMode. The lifecycle methods and EventBus subscribers then keep the
 * views in step with the shared CallStateHolder. Button presses are forwarded to CallEventBus and
 * CallActionButtonService, and call-state events flow back in through sticky EventBus
 * subscriptions. Video state is read only through the isScreenSharing and isRecording flags.
 * Layout changes animate ConstraintSets taken from other layouts onto the single inflated root.
 */
package com.fenvotor.saltim.calls.ui.activity

import views.ViewUtils2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.transition.TransitionManager
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity.Companion.CallMode
import com.fenvotor.saltim.receivers.ScreenWakeReceiver
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.LauncherActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.voip.ConferenceManager
import dagger.hilt.android.AndroidEntryPoint
import permissions.PermissionService
import calls.events.CallEventBus
import callstate.CallStatusUIReceiver
import ee.CallStateChangedEvent
import callstate.CallStateEvent
import callstate.CameraSwitchedEvent
import callstate.HoldStateChangedEvent
import callstate.LocalVideoTrackEvent
import callstate.MuteStateChangedEvent
import callstate.RemoteMediaStreamEvent
import callstate.RemoteVideoEnabledEvent
import app.voip.state.CallStateHolder
import app.voip.state.HoldTonePlayer
import ge.RendererVideoSink
import com.cascade.secure.databinding.CallActivityBinding
import com.cascade.secure.databinding.IncomingCallLayoutBinding
import com.cascade.secure.databinding.IncomingVideoCallLayoutBinding
import com.cascade.secure.databinding.LocalOnlyLayoutBinding
import com.cascade.secure.databinding.RemoteOnlyLayoutBinding
import com.cascade.secure.databinding.TwoWayLayoutBinding
import app.call.PeerHandlerService
import app.call.VideoCaptureService
import app.call.VideoContextService
import app.call.WebRtcCallService
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import je.PeerConnectionHelper
import repositories.ContactRepository
import preferences.PreferenceService
import lockscreen.LockScreenPauseService
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import p9.CallActionButtonService
import app.callinfo.CallLayoutHelper
import app.calls.conference.BaseCallActivity
import app.calls.conference.OnInfoClickListener
import timber.log.Timber
import calls.events.actions.ConferenceStartedEvent
import calls.events.actions.CallCancelledOnErrorEvent
import calls.events.actions.UserAnsweredCallEvent
import ui.dialogs.ListCallback
import time.DateTimeFactory
import config.PortalConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Activity that implements the click listener for every action button except info, plus the
 * ListCallback used by permission dialogs. Several user actions are open so subclasses can
 * override them.
 */
@Suppress("PrivatePropertyName", "LocalVariableName")
@AndroidEntryPoint
open class CallActivity : BaseCallActivity(), View.OnClickListener, ListCallback {

    /**
     * Self-rescheduling runnable that refreshes the elapsed-time label once a second while the
     * timer is running. It is started by startTimer and stopped by stopTimer.
     */
    private val tickerTask = object : Runnable {
        override fun run() {
            // When callInfo is present, its start time overwrites callService.startTime on every
            // tick. Otherwise the value set by onConferenceStarted is kept.
            peerConnectionHelper.callInfo?.let {
                callService.startTime = it.startTime
            }

            // A start time of 0 means the call has not started, so the label shows 0 seconds.
            // Otherwise, if the call started 75,000 ms ago, the duration is 75 seconds and
            // formatElapsedTime renders "01:15".
            val duration = when (callService.startTime != 0L) {
                true -> {
                    val now = DateTimeFactory().millis
                    TimeUnit.MILLISECONDS.toSeconds(now - callService.startTime)
                }
                else -> {
                    0L
                }
            }

            callDuration.text = DateUtils.formatElapsedTime(duration)
            // Reposting itself keeps the loop alive. stopTimer ends it by clearing all callbacks
            // on ticker.
            ticker.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
        }

    }
    /**
     * Registered for ACTION_SCREEN_OFF in onCreate and unregistered in onDestroy.
     */
    private val screenOffReceiver = ScreenWakeReceiver()
    /**
     * Each sink forwards frames to the renderer set as its target: the remote sink feeds
     * bottomVideoView and the local sink feeds topVideoView.
     */
    private val remoteVideoSink: RendererVideoSink = RendererVideoSink()
    private val localVideoSink: RendererVideoSink = RendererVideoSink()
    /**
     * Tracks that currently have a sink attached are remembered so onDestroy can detach them
     * before the renderers are released.
     */
    private var attachedLocalVideoTrack: VideoTrack? = null
    private var attachedRemoteVideoTrack: VideoTrack? = null

    @Inject
    internal lateinit var callSoundEffectService: HoldTonePlayer

    @Inject
    internal lateinit var permissionService: PermissionService

    @Inject
    internal lateinit var preferenceService: PreferenceService

    @Inject
    internal lateinit var callLayoutHelper: CallLayoutHelper

    /**
     * Set in onCreate from the intent extras, overwritten by a saved instance state and by
     * CALL_STATUS_ONGOING events. It decides whether the end button rejects or hangs up.
     */
    lateinit var callMode: CallMode

    /**
     * Stays null when the application has no conference manager. A non-null activeConference makes
     * onStart and onResume skip the one-to-one video and contact handling.
     */
    private var conferenceManager: ConferenceManager? = null

    lateinit var callStatusUIReceiver: CallStatusUIReceiver
    private lateinit var ticker: Handler
    protected var wasMuted = false
    protected var speakerOn = false
    /**
     * Flipped locally by userPressedHold and overwritten by HoldStateChangedEvent and onResume.
     * While it is true, remote-video layout updates are ignored.
     */
    private var onHold = false
    /**
     * Only assigned in INCOMING mode, so every other use checks isInitialized first.
     */
    private lateinit var vibrator: Vibrator
    /**
     * Set from EXTRA_ALREADY_ANSWERED and cleared in userPressedAnswer, so onResume replays the
     * answer only once.
     */
    private var alreadyAnswered: Boolean = false

    /**
     * Top renders the local camera, bottom renders the remote stream.
     */
    private lateinit var topVideoView: SurfaceViewRenderer
    private lateinit var bottomVideoView: SurfaceViewRenderer

    lateinit var muteButton: View
    lateinit var speakerButton: View
    lateinit var videoButton: View
    lateinit var inviteButton: View
    lateinit var holdButton: View
    lateinit var switchCameraButton: View
    lateinit var infoButton: View

    protected lateinit var callDuration: TextView
    protected lateinit var callStatus: TextView
    protected lateinit var callerName: TextView
    protected lateinit var root: ConstraintLayout
    protected lateinit var actionButtons: ConstraintLayout
    private lateinit var avatar: AvatarViewGroup

    protected lateinit var callTypeIcon: AvatarViewGroup


    /**
     * Only the binding for the layout chosen in onCreate is initialized. The other two stay
     * uninitialized for the activity's lifetime.
     */
    private lateinit var activityIncomingCallBinding: IncomingCallLayoutBinding
    private lateinit var activityIncomingVideoCallBinding: IncomingVideoCallLayoutBinding
    private lateinit var activityCallBinding: CallActivityBinding

    lateinit var endButton: View
    lateinit var answerButton: View
    lateinit var backButton: View
    @Inject
    lateinit var contactRepository: ContactRepository
    @Inject
    lateinit var callActionButtonService: CallActionButtonService
    @Inject
    lateinit var callService: CallStateHolder
    @Inject
    lateinit var callEventBus: CallEventBus
    @Inject
    lateinit var videoCaptureService: VideoCaptureService
    @Inject
    lateinit var videoContextService: VideoContextService
    @Inject
    lateinit var webRTCCallService: WebRtcCallService
    @Inject
    lateinit var peerConnectionHelper: PeerConnectionHelper
    @Inject
    lateinit var peerHandlerService: PeerHandlerService
    @Inject
    lateinit var lockScreenPauseService: LockScreenPauseService

    /**
     * Sets up the whole screen. It chooses a layout, binds views, derives the status string and
     * CallMode from extras, registers for events, and reattaches video when a call is already
     * connected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.i("[CALL-LOG] onCreate()")

        // The theme is applied before super.onCreate and before any view is inflated, so it takes
        // effect for the inflated layout. One profile name gets its own theme.
        setTheme(when {
            PortalConfig.getProfileName() != "ENVESTNET" -> R.style.CallTheme
            else -> R.style.CallThemeEnvestnet
        })

        super.onCreate(savedInstanceState)

        // Clears the flag read by isMuted() so each new screen starts unmuted.
        callService.isVideoEnabled = false
        wasMuted = false
        val isIncoming = intent.getBooleanExtra("EXTRA_INCOMING_MODE", false)

        // Picks the layout by extras. An incoming video call gets the incoming-video layout. An
        // intent that is neither incoming nor incoming-conference gets the outgoing layout.
        // Everything else gets the incoming layout, for example EXTRA_INCOMING_CONFERENCE_MODE
        // true with EXTRA_INCOMING_MODE false.
        when {
            isIncoming && isVideoCallIntent() -> {
                Timber.i("[CALL-LOG] setting incoming video layout")
                activityIncomingVideoCallBinding = DataBindingUtil.inflate<IncomingVideoCallLayoutBinding>(
                    layoutInflater,
                    R.layout.activity_incoming_video_call,
                    null,
                    false
                ).apply {
                    callActionButtonService = this@CallActivity.callActionButtonService
                }
                setContentView(activityIncomingVideoCallBinding.root)
            }
            !isIncoming && !intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false) -> {
                Timber.i("[CALL-LOG] setting outgoing layout")
                activityCallBinding = DataBindingUtil.inflate<CallActivityBinding>(
                    layoutInflater,
                    R.layout.activity_call,
                    null,
                    false
                ).apply {
                    callActionButtonService = this@CallActivity.callActionButtonService
                }
                setContentView(activityCallBinding.root)
            }
            else -> {
                Timber.i("[CALL-LOG] setting incoming layout")
                activityIncomingCallBinding = DataBindingUtil.inflate<IncomingCallLayoutBinding>(
                    layoutInflater,
                    R.layout.activity_incoming_call,
                    null, false
                ).apply {
                    callActionButtonService = this@CallActivity.callActionButtonService
                }
                setContentView(activityIncomingCallBinding.root)
            }

        }

        // These lookups assume every id exists in whichever of the three layouts was inflated,
        // since all fields are assigned unconditionally.
        topVideoView = findViewById(R.id.top_video_view)
        bottomVideoView = findViewById(R.id.bottom_video_view)
        muteButton = findViewById(R.id.mute_button)
        speakerButton = findViewById(R.id.speaker_button)
        videoButton = findViewById(R.id.video_button)
        inviteButton = findViewById(R.id.invite_button)
        holdButton = findViewById(R.id.hold_button)
        switchCameraButton = findViewById(R.id.switch_camera_button)
        infoButton = findViewById(R.id.info_button)
        callTypeIcon = findViewById(R.id.call_type_icon)

        callDuration = findViewById(R.id.call_duration)
        endButton = findViewById(R.id.end_button)
        answerButton = findViewById(R.id.answer_button)
        backButton = findViewById(R.id.back_button)
        callStatus = findViewById(R.id.call_status)
        callerName = findViewById(R.id.caller_name)
        root = findViewById(R.id.root)
        actionButtons = findViewById(R.id.action_buttons)
        avatar = findViewById(R.id.called_user_avatar)

        // The info button has its own listener, so onClick never sees it.
        infoButton.setOnClickListener(OnInfoClickListener(this))

        // For video intents the avatar is filled from the peer connection's callInfo. When
        // callInfo or its jid is null the avatar is left untouched.
        if (isVideoCallIntent()) {
            val remoteJid = peerConnectionHelper.callInfo?.jid
            if (remoteJid != null) {
                avatar.setContact(contactRepository.getContact(remoteJid))
            }
        }
        switchCameraButton.visibility = View.GONE

        if (!intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false)) {
            Timber.i("[CALL-LOG] hiding invite button as we're not in conference")
            inviteButton.visibility = View.GONE
        } else {
            Timber.i("[CALL-LOG] showing invite button as we're in conference")
            inviteButton.visibility = View.VISIBLE
        }

        // The video button starts disabled. The call-state handler enables it later for ongoing or
        // reconnected calls when video is supported.
        callActionButtonService.updateVideoButton(videoButton, false)

        SaltIMApplication.instance.getConferenceManager()?.let {
            conferenceManager = it
        }

        speakerOn = isSpeakerOn() // Storing whether or not the speaker is on from previous state
        // Created on the main thread in onCreate, so the ticker runnable updates callDuration on
        // the UI thread.
        ticker = Handler()

        // The guard avoids registering twice, because EventBus rejects a second registration of
        // the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Read before the mode is chosen and consumed in onResume.
        alreadyAnswered = intent.getBooleanExtra("EXTRA_ALREADY_ANSWERED", false)

        // Initial status string. Any incoming, incoming-conference or video extra gives
        // CALL_STATUS_INCOMING, otherwise EXTRA_OUTGOING_MODE gives CALL_STATUS_CONTACTING. With
        // none of these extras, for example an intent from createStartIntent, the status is
        // CALL_STATUS_ONGOING.
        callStatusUIReceiver = CallStatusUIReceiver(
            this,
            callStatus,
            if (
                intent.getBooleanExtra("EXTRA_INCOMING_MODE", false)
                ||
                intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false)
                ||
                intent.getBooleanExtra("IS_VIDEO_CALL", false)
            )
                "CALL_STATUS_INCOMING"
            else
                if (intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false))
                    "CALL_STATUS_CONTACTING"
                else
                    "CALL_STATUS_ONGOING"
        )

        // Volume buttons control the voice call stream
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // Show the call over the lock screen and turn the screen on
        window.let {
            // Cheek presses are ignored too, so the ear touching the screen does not trigger
            // buttons during a call.
            it.attributes = it.attributes.apply {
                flags = flags or WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            }
        }

        // Makes the receiver a subscriber so status events reach callStatus. onDestroy unregisters
        // it only if it is still registered.
        EventBus.getDefault().register(callStatusUIReceiver)

        val screenOffFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // Paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(this, screenOffReceiver, screenOffFilter, ContextCompat.RECEIVER_EXPORTED)

        // Outgoing takes priority over incoming extras. If both are false the screen is treated as
        // an already-ongoing call and the invite button is hidden.
        if (intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false)) {
            callMode = CallMode.OUTGOING

            ongoingTimerHide()
        } else if (intent.getBooleanExtra("EXTRA_INCOMING_MODE", false) || intent.getBooleanExtra("EXTRA_INCOMING_CONFERENCE_MODE", false)) {
            callMode = CallMode.INCOMING
            vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        } else {
            callMode = CallMode.ONGOING
            inviteButton.visibility = View.GONE
        }

        // All action buttons share this activity as listener, and onClick dispatches on view id.
        backButton.setOnClickListener(this)
        muteButton.setOnClickListener(this)
        speakerButton.setOnClickListener(this)
        holdButton.setOnClickListener(this)
        endButton.setOnClickListener(this)
        answerButton.setOnClickListener(this)
        videoButton.setOnClickListener(this)
        switchCameraButton.setOnClickListener(this)

        // Looks up the contact from EXTRA_CONTACT_JID. A null contact leaves the name label as
        // inflated but is still passed to callTypeIcon.
        val callerJid = intent.getStringExtra("EXTRA_CONTACT_JID")
        val contact = contactRepository.getContact(callerJid)

        contact?.let {
            callerName.text = it.name
        }

        Timber.i("[CALL-LOG] caller name = ${contact?.name}")

        callTypeIcon.setContact(contact)

        // IS_VIDEO_CALL can be true while video is disabled in preferences. In that case the
        // incoming-video binding was never inflated, and the isInitialized check prevents touching
        // it.
        if (intent.getBooleanExtra("IS_VIDEO_CALL", false) && ::activityIncomingVideoCallBinding.isInitialized) {
            activityIncomingVideoCallBinding.statusText.text = getString(R.string.video_call_incoming)
        }

        //set video sinks if call in progress
        if (callService.isConnected) {
            // For a call that is already connected, for example when the screen is reopened, the
            // existing tracks are attached to the renderers again.
            webRTCCallService.remoteVideoTrack?.let { remoteVideoTrack ->
                attachRemoteVideo(remoteVideoTrack)
            }
            webRTCCallService.localVideoTrack?.let { localVideoTrack ->
                attachLocalVideo(localVideoTrack)
            }
            // Picks the layout from the two video flags: both set gives two-way, screen sharing
            // alone gives local-only, recording alone gives remote-only. With neither set, the
            // inflated layout is kept.
            if (callService.isScreenSharing && callService.isRecording) {
                transitionToTwoWayLayout()
            } else if (callService.isScreenSharing && !callService.isRecording) {
                transitionToLocalOnlyLayout()
            } else if (!callService.isScreenSharing && callService.isRecording) {
                transitionToRemoteOnlyLayout()
            }
        }
    }

    /**
     * Called only for OUTGOING mode from onCreate.
     */
    private fun ongoingTimerHide() {
        // Outgoing call hides the call duration and invite button
        callDuration.visibility = View.GONE
        inviteButton.visibility = View.GONE
    }

    /**
     * Picks up video tracks published as sticky events before this activity subscribed.
     */
    override fun onStart() {
        Timber.i("[CALL-LOG] onStart()")

        super.onStart()
        // Sticky video events are only handled outside a conference
        if (conferenceManager?.activeConference == null) {
            // Handle local video
            handleLocalVideoEvent(EventBus.getDefault().getStickyEvent(LocalVideoTrackEvent::class.java))

            // Handle remote media
            handleRemoteMediaEvent(EventBus.getDefault().getStickyEvent(RemoteMediaStreamEvent::class.java))
        }

        // An outgoing video call turns the camera on each time the activity starts. This also
        // re-enables it after onPause switched it off.
        if (intent.getBooleanExtra("EXTRA_OUTGOING_MODE", false) && isVideoCallIntent()) {
            toggleLocalVideo()
        }
    }

    /**
     * Attaches the local track once. If local video is already enabled it returns without
     * attaching or removing the sticky event.
     */
    private fun handleLocalVideoEvent(localVideoTrackEvent: LocalVideoTrackEvent?) {
        if (localVideoTrackEvent == null) return

        if (isLocalVideoEnabled()) {
            Timber.i("[VIDEO-CALL] Local video is already enabled")
            return
        }

        // Render local camera video
        attachLocalVideo(localVideoTrackEvent.videoTrack)


        // Removing the sticky event stops it from being replayed in the next onStart. The log
        // records whether removal succeeded.
        Timber.i("[VIDEO-CALL] Removed sticky local event? ${EventBus.getDefault().removeStickyEvent(localVideoTrackEvent)}")
    }

    /**
     * Unlike the local handler, this attaches on every call, with no check for an already enabled
     * stream.
     */
    private fun handleRemoteMediaEvent(remoteMediaStreamEvent: RemoteMediaStreamEvent?) {
        if (remoteMediaStreamEvent == null) {
            Timber.w("[VIDEO-CALL] RemoteMediaStreamReceived event was null. Can't continue")
            return
        }

        attachRemoteVideo(remoteMediaStreamEvent.videoTrack)

        Timber.i("[VIDEO-CALL] Removed sticky remote event? ${EventBus.getDefault().removeStickyEvent(remoteMediaStreamEvent)}")
    }

    /**
     * Used by the call-state handler for terminal states. It only stops the ticker and leaves the
     * label as it is.
     */
    private fun cancelTimerOnly() {
        stopTimer()
    }

    /**
     * Restarts vibration for incoming calls. Otherwise it refreshes hold, mute and speaker flags
     * and the timer, replays a pending answer, and updates the contact shown.
     */
    override fun onResume() {
        Timber.i("[CALL-LOG] onResume()")

        super.onResume()

        // The pattern is 500 ms off then 500 ms on, and repeat index 0 loops it until
        // cancelVibration or vibrator.cancel is called.
        if (callMode == CallMode.INCOMING) {
            if (shouldVibrateOnIncoming(this, vibrator)) {
                val pattern = longArrayOf(500, 500)
                Timber.d("Starting vibrate!")
                vibrator.vibrate(pattern, 0)
            }
        } else {
            // In non-incoming modes the hold flag is re-read from callService.isMuted, and
            // wasMuted and speakerOn come from the getters, which read isVideoEnabled and
            // isRinging.
            if (::vibrator.isInitialized) {
                vibrator.cancel()
            }

            // Getting hold state from CallService
            onHold = callService.isMuted
            // Getting wasMuted from CallService
            wasMuted = isMuted()
            // Storing whether or not the speaker is on from previous state
            speakerOn = isSpeakerOn()
            // The timer runs only in ONGOING mode. In OUTGOING mode the label ends up INVISIBLE,
            // so it keeps its space in the layout.
            callDuration.visibility = View.VISIBLE
            if (callMode == CallMode.ONGOING) startTimer()
            callDuration.visibility =
                if (callMode == CallMode.ONGOING) View.VISIBLE else View.INVISIBLE
        }

        // Action buttons are shown for non-conference, non-incoming screens. Otherwise their
        // visibility is left as inflated.
        if (conferenceManager?.activeConference == null && !intent.getBooleanExtra("EXTRA_INCOMING_MODE", false))
            actionButtons.visibility = View.VISIBLE

        // Resume answering if the call was already answered
        if (alreadyAnswered && callMode != CallMode.ONGOING) {
            Timber.i("[CALL-LOG] onResume and call mode is: $callMode so we're calling userPressedAnswer as user has already answered call")
            // Goes through the normal answer path, including the permission check, for an intent
            // that arrived with EXTRA_ALREADY_ANSWERED.
            userPressedAnswer()
        }

        // When video is disabled in preferences, all video controls and renderers are hidden on
        // every resume.
        if (!preferenceService.isVideoEnabled()) {
            hideVideoViews()
        }

        // Refreshes the caller from the current peer connection, which may differ from the contact
        // in the intent extras.
        if (conferenceManager?.activeConference == null) {
            val remoteJid = peerConnectionHelper.callInfo?.jid
            if (remoteJid != null) {
                val contact = contactRepository.getContact(remoteJid)
                callTypeIcon.setContact(contact)
                if (contact != null) {
                    callerName.text = contact.name
                }
            }
        }
    }

    /**
     * Starts or stops camera capture and shows or hides the local renderer and camera-switch
     * button. It then reports the new state on the call event bus.
     */
    private fun setLocalVideoCapturing(enable: Boolean) {
        if (enable) {
            // Requests 640x480 capture at 30 frames per second. A null capturer is only logged
            // when starting and silently skipped when stopping.
            videoCaptureService.videoCapturer?.startCapture(640, 480, 30)
                ?: Timber.i("[CAMERA-SERVICE] startLocalVideoCapture() null videoCapturer")
        } else {
            videoCaptureService.videoCapturer?.stopCapture()
        }

        topVideoView.visibility = if (enable) View.VISIBLE else View.GONE
        switchCameraButton.visibility = if (enable) View.VISIBLE else View.GONE
        callEventBus.notifyVideoActive(enable)
    }

    /**
     * Toggles hold locally and notifies the bus. During a GSM call only a toast is shown and
     * nothing changes.
     */
    open fun userPressedHold() {
        Timber.i("[CALL-LOG] userPressedHold()")

        if (peerHandlerService.isOnGsmCall) {
            Toast.makeText(this, getString(R.string.end_gsm_to_continue), Toast.LENGTH_LONG).show()
        } else {
            onHold = !onHold
            callEventBus.notifyOnHold(onHold)

            callActionButtonService.updateHoldButton(holdButton, onHold)
        }
    }

    /**
     * Asks the call layer to dismiss the call and stops vibration. The screen is not finished
     * here.
     */
    open fun userPressedReject() {
        Timber.i("[CALL-LOG] userPressedReject()")
        callEventBus.notifyDismissAction()
        cancelVibration()
    }

    /**
     * Answers when all call permissions are granted. Otherwise it requests them, and
     * handlePermissionsResult finishes the answer once they are granted.
     */
    open fun userPressedAnswer() {
        Timber.i("[CALL-LOG] User pressed answer. Cancelling vibration")
        // Cleared first so a later onResume does not answer a second time.
        alreadyAnswered = false
        cancelVibration()

        when {
            permissionService.hasAllCallPermissions() -> {
                Timber.i("[CALL-LOG] We have a all call permissions, continuing to accept call")
                cleanUpCall()

                // A video intent marks remote video as enabled. updateVideoLayout then sees local
                // off and remote on, and moves to the remote-only layout.
                if (isVideoCallIntent()) {
                    Timber.i("[CALL-LOG][VIDEO-LOG] User answered a video call and changing to video layout")
                    callService.isRecording = true
                    updateVideoLayout()
                } else if (!isRemoteVideoEnabled() && !isLocalVideoEnabled()) {
                    Timber.i("[CALL-LOG][VIDEO-LOG] User answered a video call and no video was active - set to callAnswered default")
                    showCallAnsweredLayout()
                } else {
                    Timber.i("[CALL-LOG] not a video call but one of the video streams is enabled. Requesting all call permissions")
                    // Re-requesting permissions here routes the answer through
                    // handlePermissionsResult, which cleans up and shows the answered layout if
                    // everything is granted.
                    permissionService.requestCallPermissions(this)
                }
            }
            else -> {
                Timber.i("[CALL-LOG] We have don't have all call permissions, requesting call permissions")
                permissionService.requestCallPermissions(this)
            }
        }
    }

    /**
     * Stops the timer, notifies the bus, disables the end button against repeated taps, and closes
     * the screen.
     */
    open fun userPressedHangup() {
        Timber.i("[CALL-LOG] userPressedHangup()")

        stopTimer()
        callEventBus.notifyHangup()
        endButton.isEnabled = false

        finish()
    }

    /**
     * Opens the launcher without finishing this activity, so the call screen stays in the back
     * stack.
     */
    open fun userPressedBack() {
        Timber.i("[CALL-LOG] userPressedBack()")
        startActivity(Intent(this, LauncherActivity::class.java))
    }

    /**
     * Flips the speaker flag locally, then notifies the bus and redraws the button.
     */
    open fun userPressedSpeaker() {
        Timber.i("[CALL-LOG] userPressedSpeaker()")

        speakerOn = !speakerOn

        callEventBus.notifySpeakerState(speakerOn)
        callActionButtonService.updateSpeakerButton(speakerButton, speakerOn)
    }

    /**
     * Flips callService.isVideoEnabled, which isMuted() reads. The value passed to notifyMuteState
     * is the negation of the flag after the flip. A later sticky MuteStateChangedEvent overwrites
     * the flag again.
     */
    open fun userPressedMute() {
        Timber.i("[CALL-LOG] userPressedMute()")
        callService.isVideoEnabled = !isMuted()
        callEventBus.notifyMuteState(!isMuted())
        Timber.i("[CALL-LOG] userPressedMute. Updating Mute UI state: mute enabled? ${isMuted()}")
        callActionButtonService.updateMuteButton(muteButton, isMuted())
    }

    /**
     * Mute state is stored in callService.isVideoEnabled. Every mute read and write in this class
     * goes through that field.
     */
    open fun isMuted(): Boolean {
        return callService.isVideoEnabled
    }

    /**
     * Speaker state is read from callService.isRinging.
     */
    open fun isSpeakerOn(): Boolean {
        return callService.isRinging
    }

    /**
     * Local video state is read from callService.isScreenSharing. All layout decisions use this
     * getter.
     */
    private fun isLocalVideoEnabled(): Boolean {
        return callService.isScreenSharing
    }

    /**
     * Remote video state is read from callService.isRecording. userPressedAnswer sets that flag
     * directly for video calls.
     */
    private fun isRemoteVideoEnabled(): Boolean {
        return callService.isRecording
    }

    /**
     * A video call needs both the IS_VIDEO_CALL extra and video enabled in preferences.
     */
    private fun isVideoCallIntent(): Boolean {
        return intent.getBooleanExtra("IS_VIDEO_CALL", false) && preferenceService.isVideoEnabled()
    }

    /**
     * Hides the video button, camera switch and both renderers.
     */
    protected fun hideVideoViews() {
        videoButton.visibility = View.GONE
        switchCameraButton.visibility = View.GONE
        topVideoView.visibility = View.GONE
        bottomVideoView.visibility = View.GONE
    }

    /**
     * Handles permission results for two cases. Request code 103 toggles local video when granted.
     * Any other code is a call-permission result, which logs denials and then answers if all call
     * permissions are now present.
     */
    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Camera permission request
        if(requestCode == 103){
            // all() is true for an empty grantResults array. toggleLocalVideo checks the camera
            // permission again and requests it if it is still missing.
            val isVideoPermitted = grantResults.all { x -> x == PackageManager.PERMISSION_GRANTED }
            if(isVideoPermitted){
                Timber.i("[VIDEO-CALL] Received permission response for CAMERA. Approved. Enabling video")
                toggleLocalVideo()
            }
            else{
                Timber.i("[VIDEO-CALL] Received permission response for CAMERA. Denied.")
                Toast.makeText(this, R.string.permissions_cannot_start_video_call, Toast.LENGTH_SHORT).show()
            }
        }
        else {

            Timber.i("[VIDEO-CALL] Received permission response for requestCode: $requestCode")

            val areAllPermissionsGranted = grantResults.all { x -> x == PackageManager.PERMISSION_GRANTED }

            if(!areAllPermissionsGranted) {

                val resultsMessage = StringBuilder()
                // Builds a log line per permission, such as "[CALL-LOG] <permission> allowed?: -1,
                // ", where 0 is granted and -1 is denied.
                permissions.forEachIndexed { index, permission ->
                    if(grantResults[index] != 0 && shouldShowRequestPermissionRationale(permission)) {
                        Timber.i("[CALL-LOG] the user has likely denied the permission multiple times now " +
                                "and it is likely automatically being denied without user interaction")
                    }
                    resultsMessage.append("[CALL-LOG] $permission allowed?: ${grantResults[index]}")
                    resultsMessage.append(", ")
                }

                Timber.i("[CALL-LOG] One or more call permissions has been denied: $resultsMessage")
                
                Toast.makeText(this, R.string.permissions_cannot_start_call, Toast.LENGTH_SHORT).show()
            }

            // Re-checks through permissionService rather than trusting grantResults, so a partial
            // grant still answers if the other permissions were granted earlier.
            if (permissionService.hasAllCallPermissions()) {
                Timber.i("[VIDEO-CALL] Received permission response. We have all permissions. Answering.")
                cleanUpCall()
                showCallAnsweredLayout()
            }
        }
    }

    /**
     * Prepares for an answered call. It registers the phone-state listener, cancels the
     * incoming-call notification, resets the peer call, stops the hold tone, and clears the mute
     * flag.
     */
    private fun cleanUpCall() {
        val callManager = SaltIMApplication.instance.getCallManager()
        // Requires the application to have a call manager. The !! throws if it is null.
        callManager!!.registerPhoneStateListener()

        NotificationHelper.cancelIncomingP2PCall(this)

        peerConnectionHelper.resetCall()

        callSoundEffectService.stop()

        callService.isVideoEnabled = false
        wasMuted = false
    }

    /**
     * Animates the current root to the constraints declared in the outgoing call layout. It then
     * hides invite and shows the duration label.
     */
    open fun showCallAnsweredLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] call answered transition")

        val constraintSet = ConstraintSet()
        constraintSet.load(this, R.layout.activity_call)
        TransitionManager.beginDelayedTransition(root)
        constraintSet.applyTo(root)

        inviteButton.visibility = View.GONE
        callDuration.visibility = View.VISIBLE
    }

    /**
     * Clears any pending tick before posting, so repeated calls never run two update loops at
     * once.
     */
    protected fun startTimer() {
        Timber.v("startTimer()")
        ticker.removeCallbacksAndMessages(null)
        ticker.post(tickerTask)
        callDuration.visibility = View.VISIBLE
        callDuration.invalidate()
    }

    /**
     * Removes every pending callback on ticker, which ends the tickerTask loop.
     */
    protected fun stopTimer() {
        Timber.v("stopTimer()")
        ticker.removeCallbacksAndMessages(null)
    }

    // Cancels the incoming call vibration
    protected fun cancelVibration() {
        // Needs vibrator to be assigned, which only happens in INCOMING mode.
        vibrator.cancel()
    }

    /**
     * Releases everything onCreate and the video attach methods set up, then resets the shared
     * call state.
     */
    final override fun onDestroy() {
        Timber.i("[CALL-LOG] onDestroy()")

        if (::vibrator.isInitialized) {
            vibrator.cancel()
        }
        // Matches the screen-off registration in onCreate.
        unregisterReceiver(screenOffReceiver)

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        if (::callStatusUIReceiver.isInitialized && EventBus.getDefault().isRegistered(callStatusUIReceiver))
            EventBus.getDefault().unregister(callStatusUIReceiver)

        // Sinks are detached before the renderers are released so the tracks stop delivering
        // frames to released views.
        attachedLocalVideoTrack?.removeSink(localVideoSink)
        attachedRemoteVideoTrack?.removeSink(remoteVideoSink)

        // Both renderers are paused and released, including any that were never initialized with a
        // track.
        topVideoView.pauseVideo()
        topVideoView.release()
        bottomVideoView.pauseVideo()
        bottomVideoView.release()

        // Resets the shared CallStateHolder, so other screens see no leftover flags from this
        // call.
        callService.reset()
        super.onDestroy()
    }

    /**
     * Shows a no-server-connection toast. The call itself is left to other handlers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallCancelledOnError(callCancelledOnErrorEvent: CallCancelledOnErrorEvent) {
        Toast.makeText(this, R.string.no_server_connection, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallStateChanged(callStateEvent: CallStateEvent) {
    }

    /**
     * Sticky, so the last mute state is delivered as soon as the activity registers. It stores the
     * state in callService.isVideoEnabled and redraws the button.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(muteStateChanged: MuteStateChangedEvent) {
        val enabled = muteStateChanged.isMuted
        Timber.i("[CALL-LOG] onEvent MuteStateChanged. Enabled? $enabled")

        callService.isVideoEnabled = enabled

        Timber.i("[CALL-LOG] onEvent MuteStateChanged. Updating Mute UI state: mute enabled? ${isMuted()}")
        callActionButtonService.updateMuteButton(muteButton, isMuted())
    }

    /**
     * Sticky hold state replaces the local onHold flag and redraws the hold button.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(holdStateChanged: HoldStateChangedEvent) {
        onHold = holdStateChanged.isOnHold

        callActionButtonService.updateHoldButton(holdButton, onHold)
    }

    /**
     * Sticky call-state handler that runs several independent switches over the same status
     * string. These cover mode, timer, vibration, the ring service, and enabled flags for each
     * button, followed by a redraw of all buttons.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(callStateChanged: CallStateChangedEvent) {
        val callStatus = callStateChanged.state
        Timber.i("[CALL-LOG] onEvent callStateChanged -> $callStatus")

        // ONGOING switches the mode and re-enables the action buttons. CONNECTION_DOWN drops all
        // sticky events, so none are replayed later. CONTACT_HELD turns off local video if it is
        // on.
        when (callStatus) {
            "CALL_STATUS_ONGOING" -> {
                Timber.i("[CALL-LOG] callStateChanged-> call is ONGOING")
                callMode = CallMode.ONGOING
                ViewUtils2.setEnabledRecursively(actionButtons, true)
            }
            "CALL_STATUS_CONNECTION_DOWN" -> {
                // Clear any pending sticky events
                EventBus.getDefault().removeAllStickyEvents()
            }
            "CALL_STATUS_CONTACT_HELD" -> {
                //cancel local video too
                if (isLocalVideoEnabled()) {
                    Timber.i("[VIDEO-CALL][CALL-LOG] Received they held but our local video is enabled. Disabling local video")
                    toggleLocalVideo()
                }
            }
        }

        // ONGOING starts the timer, and terminal states only stop it. Reconnecting and hold states
        // leave it running.
        when (callStatus) {
            "CALL_STATUS_ONGOING" -> {
                startTimer()
            }
            "CALL_STATUS_CONTACT_TERMINATED",
            "CALL_STATUS_YOU_TERMINATED",
            "CALL_STATUS_CONTACT_REJECTED",
            "CALL_STATUS_YOU_REJECTED",
            "CALL_STATUS_CONTACT_BUSY",
            "CALL_STATUS_CONNECTION_DOWN",
            "CALL_STATUS_RUNGOUT" -> {
                cancelTimerOnly()
            }
        }

        // Every listed state stops the incoming vibration. RINGING and INCOMING are not listed, so
        // vibration continues for them.
        when (callStatus) {
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_CONNECTION_DOWN",
            "CALL_STATUS_CONTACT_TERMINATED",
            "CALL_STATUS_YOU_TERMINATED",
            "CALL_STATUS_CONTACT_REJECTED",
            "CALL_STATUS_YOU_REJECTED",
            "CALL_STATUS_CONTACT_BUSY",
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RUNGOUT" -> {
                if (::vibrator.isInitialized) {
                    vibrator.cancel()
                }
            }
        }

        // CONTACTING and RINGING start MediaPlayerService, and the other listed states stop it.
        // For example CALL_STATUS_INCOMING, or any unknown state, leaves it as it is.
        when (callStatus) {
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RINGING" -> {
                startService(Intent(this, MediaPlayerService::class.java))
            }
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_CONNECTION_DOWN",
            "CALL_STATUS_CONTACT_TERMINATED",
            "CALL_STATUS_YOU_TERMINATED",
            "CALL_STATUS_CONTACT_REJECTED",
            "CALL_STATUS_YOU_REJECTED",
            "CALL_STATUS_CONTACT_BUSY",
            "CALL_STATUS_RUNGOUT" -> {
                MediaPlayerService.stop(this)
            }
        }

        Timber.i("[CALL-LOG] toggle mute button enabled state")
        // For example CALL_STATUS_CONTACTING enables mute and speaker but disables hold and video.
        // Any unlisted state, including terminal ones, disables all of them.
        callActionButtonService.actionButtonStates.muteEnabled = when (callStatus) {
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_INCOMING",
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RINGING" -> true
            else -> false
        }
        Timber.i("[CALL-LOG] mute toggled to ${callActionButtonService.actionButtonStates.muteEnabled}")

        Timber.i("[CALL-LOG] toggle speaker button enabled state")
        callActionButtonService.actionButtonStates.speakerEnabled = when (callStatus) {
            "CALL_STATUS_CONTACT_HELD",
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_INCOMING",
            "CALL_STATUS_RECONNECTING",
            "CALL_STATUS_CONTACTING",
            "CALL_STATUS_RINGING" -> true
            else -> false
        }
        Timber.i("[CALL-LOG] speaker toggled to ${callActionButtonService.actionButtonStates.speakerEnabled}")

        Timber.i("[CALL-LOG] toggle hold button enabled state")
        // Hold is only enabled once a call is connected, reconnecting or held by this side. It
        // stays disabled when the contact holds.
        callActionButtonService.actionButtonStates.holdEnabled = when (callStatus) {
            "CALL_STATUS_RECONNECTED",
            "CALL_STATUS_YOU_HELD",
            "CALL_STATUS_ONGOING",
            "CALL_STATUS_RECONNECTING" -> true
            else -> false
        }
        Timber.i("[CALL-LOG] hold toggled to ${callActionButtonService.actionButtonStates.holdEnabled}")

        // Video is enabled only for ONGOING or RECONNECTED, and only when the WebRTC service
        // supports video.
        if (webRTCCallService.isVideoSupported()) {
            Timber.i("[CALL-LOG] toggle video button enabled state")
            callActionButtonService.actionButtonStates.videoEnabled =
                callStatus == "CALL_STATUS_ONGOING" || callStatus == "CALL_STATUS_RECONNECTED"
            Timber.i("[CALL-LOG] video toggled to ${callActionButtonService.actionButtonStates.videoEnabled}")
        } else {
            Timber.i("[CALL-LOG] toggle video enabled:false")
            callActionButtonService.actionButtonStates.videoEnabled = false
        }

        // Invite is always disabled by this handler, whatever the state.
        callActionButtonService.actionButtonStates.inviteEnabled = false

        // The redraw uses current local flags, so an event changes enabled states without touching
        // mute, speaker or hold values.
        callActionButtonService.updateMuteButton(muteButton, isMuted())
        callActionButtonService.updateSpeakerButton(speakerButton, speakerOn)
        callActionButtonService.updateHoldButton(holdButton, onHold)

        // The video icon shows the on state when local video is enabled. Otherwise it uses the
        // default or the alternate icon set.
        val isActive = isLocalVideoEnabled()
        Timber.i("[CALL-LOG] update video state. isActive:$isActive")
        callActionButtonService.videoIcon.set(
            if (isActive) R.drawable.ic_video_call_on
            else if (!CallActionButtonService.useAlternateIcons()) R.drawable.ic_video_call
            else R.drawable.ic_video_call_envestnet
        )
        callActionButtonService.setButtonLabel(R.string.video, videoButton)
        callActionButtonService.updateVideoButton(videoButton, callActionButtonService.actionButtonStates.videoEnabled)

        callActionButtonService.updateInviteButton(inviteButton)
    }

    /**
     * Stopping the timer and turning off local video when paused means the camera is not captured
     * in the background.
     */
    final override fun onPause() {
        Timber.i("[CALL-LOG] onPause()")

        super.onPause()

        stopTimer()

        if (isLocalVideoEnabled()) {
            toggleLocalVideo()
        }
    }

    /**
     * Replacing the intent makes later extra reads in onStart, onResume and the helpers use the
     * new extras. The inflated layout and CallMode stay as they were.
     */
    final override fun onNewIntent(newIntent: Intent) {
        Timber.i("[CALL-LOG] onNewIntent()")

        super.onNewIntent(newIntent)
        intent = newIntent
    }

    // Leaving the screen during an incoming call rejects it unless the lock screen paused it
    final override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (callMode == CallMode.INCOMING && !lockScreenPauseService.isPaused()) {
            Timber.i("[CALL-LOG] onUserLeaveHint() -> userPressedReject()")
            userPressedReject()
        }
    }

    /**
     * Only CallMode is saved. Everything else is rebuilt from the intent and the shared call
     * state.
     */
    final override fun onSaveInstanceState(outState: Bundle) {
        Timber.i("[CALL-LOG] onSaveInstanceState() saving callMode: $callMode")

        super.onSaveInstanceState(outState)
        outState.putSerializable("EXTRA_CALL_MODE", callMode)
    }

    /**
     * This runs after onCreate and onStart, so the saved mode replaces the one derived from the
     * intent.
     */
    final override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        callMode = savedInstanceState.getSerializable("EXTRA_CALL_MODE") as CallMode

        Timber.i("[CALL-LOG] onRestoreInstanceState() restoring callMode: $callMode")
    }

    /**
     * Only logs that the permission dialog was acknowledged.
     */
    final override fun deliver(permissionsAcknowledged: ArrayList<*>) {
        Timber.i("[CALL-LOG] User has acknowledged the dialog")
    }

    /**
     * Maps the two video flags to one of four layouts and hides hold whenever any video is active.
     */
    private fun updateVideoLayout() {
        Timber.i("[CALL-LOG] remoteVideoToggled. Updating layout. RemoteVideoEnabled: ${isRemoteVideoEnabled()}")

        Timber.d("[VIDEO-CALL] [CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")

        when {
            !isLocalVideoEnabled() && isRemoteVideoEnabled() -> {
                transitionToRemoteOnlyLayout()
            }
            !isLocalVideoEnabled() && !isRemoteVideoEnabled() -> {
                transitionToCallLayout()
            }
            isLocalVideoEnabled() && !isRemoteVideoEnabled() -> {
                transitionToLocalOnlyLayout()
            }
            isLocalVideoEnabled() && isRemoteVideoEnabled() -> {
                transitionToTwoWayLayout()
            }
        }

        // Hold is shown only when both local and remote video are off.
        holdButton.visibility = if (isLocalVideoEnabled() || isRemoteVideoEnabled()) View.GONE else View.VISIBLE
    }


    /**
     * A null event is logged and ignored. Otherwise it is handled like the sticky event in
     * onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocalVideoTrackCreated(localVideoTrackEvent: LocalVideoTrackEvent?) {
        if (localVideoTrackEvent == null) {
            Timber.w("[VIDEO-CALL] LocalVideoTrackCreated event was null. Can't continue")
            return
        }

        handleLocalVideoEvent(localVideoTrackEvent)
    }

    /**
     * Sets up the top renderer for the local camera, mirrored and drawn as a media overlay. It
     * then attaches the local sink to the track.
     */
    private fun attachLocalVideo(videoTrack: VideoTrack) {
        Timber.i("[VIDEO-CALL] Received local video track. Adding video sink")

        // Any setup exception is logged and the sink is still attached afterward.
        try {
            topVideoView.init(videoContextService.eglContext, null)
            topVideoView.setEnableHardwareScaler(true)
            topVideoView.setZOrderMediaOverlay(true)
            topVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            topVideoView.setSecure(true)
            topVideoView.setMirror(true)
            topVideoView.requestLayout()
        } catch (e: Exception) {
            Timber.e(e)
        }

        // The sink needs its target set before frames arrive, so this happens before addSink.
        localVideoSink.target = topVideoView

        videoTrack.addSink(localVideoSink)
        attachedLocalVideoTrack = videoTrack
    }

    /**
     * Live counterpart of the sticky remote-stream handling in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteMediaStreamReceived(remoteMediaStreamEvent: RemoteMediaStreamEvent) {
        handleRemoteMediaEvent(remoteMediaStreamEvent)
    }

    /**
     * The layout follows callService.isRecording, not the value carried by the event. While on
     * hold the event is dropped and the layout is not updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteVideoEnabled(remoteVideoToggled: RemoteVideoEnabledEvent) {
        if (onHold) {
            Timber.i("[VIDEO-CALL] Remote video enabled update (${remoteVideoToggled.remoteVideoEnabled}) but the call is currently on hold, ignoring")
            return
        }

        Timber.i("[VIDEO-CALL] Received RemoteVideoToggled event. Enabled? ${remoteVideoToggled.remoteVideoEnabled}")

        updateVideoLayout()
    }

    /**
     * Sets up the bottom renderer for the remote stream without mirroring or overlay ordering. It
     * then attaches the remote sink.
     */
    private fun attachRemoteVideo(videoTrack: VideoTrack) {
        Timber.i("[VIDEO-CALL] Received remoteMediaStream. Adding video sink")

        try {
            bottomVideoView.init(videoContextService.eglContext, null)
            bottomVideoView.setEnableHardwareScaler(true)
            bottomVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            bottomVideoView.setSecure(true)
            bottomVideoView.requestLayout()
        } catch (e: Exception) {
            Timber.e(e)
        }

        remoteVideoSink.target = bottomVideoView

        videoTrack.addSink(remoteVideoSink)
        attachedRemoteVideoTrack = videoTrack
    }

    /**
     * Turns off the mirroring set in attachLocalVideo. Mirroring only comes back when
     * attachLocalVideo runs again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraSwitched(cameraSwitchedEvent: CameraSwitchedEvent) {
        topVideoView.setMirror(false)
    }

    /**
     * Turns local video on or off. Without camera permission it only requests it, and a grant
     * comes back through request code 103 in handlePermissionsResult.
     */
    private fun toggleLocalVideo() {
        when {
            !permissionService.hasCameraPermission() -> {
                permissionService.requestCameraPermission(this)
                return
            }
        }

        when {
            // Chosen from the current flags. For example, local off and remote on moves to
            // two-way, starts capture and forces the speaker on. Local on and remote on moves to
            // remote-only and stops capture.
            !isLocalVideoEnabled() && !isRemoteVideoEnabled() -> {
                transitionToLocalOnlyLayout()
                setLocalVideoCapturing(true)
                speakerOn = true
                callEventBus.notifySpeakerState(speakerOn)
                callActionButtonService.updateSpeakerButton(speakerButton, speakerOn)
            }
            isLocalVideoEnabled() && !isRemoteVideoEnabled() -> {
                transitionToCallLayout()
                setLocalVideoCapturing(false)
            }
            !isLocalVideoEnabled() && isRemoteVideoEnabled() -> {
                transitionToTwoWayLayout()
                setLocalVideoCapturing(true)
                speakerOn = true
                callEventBus.notifySpeakerState(speakerOn)
                callActionButtonService.updateSpeakerButton(speakerButton, speakerOn)

            }
            isLocalVideoEnabled() && isRemoteVideoEnabled() -> {
                transitionToRemoteOnlyLayout()
                setLocalVideoCapturing(false)
            }

        }

        // The icon is drawn from the flags as read after the transition and capture calls.
        videoButton.findViewById<ImageView>(R.id.action_button_image).setImageResource(
            if (isLocalVideoEnabled()) R.drawable.ic_video_call_on
            else if (!CallActionButtonService.useAlternateIcons()) R.drawable.ic_video_call
            else R.drawable.ic_video_call_envestnet
        )
        holdButton.visibility = if (isLocalVideoEnabled() || isRemoteVideoEnabled()) View.GONE else View.VISIBLE
    }

    /**
     * Inflates the local-only layout only to copy its constraints, then animates the existing root
     * to them. The inflated views are discarded, and only children with matching ids move.
     */
    private fun transitionToLocalOnlyLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to local only layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")

        val localOnlyLayout = DataBindingUtil.inflate<LocalOnlyLayoutBinding>(
            layoutInflater,
            R.layout.activity_video_call_local_only,
            null,
            false)
        val constraintSet = ConstraintSet()
        constraintSet.clone(localOnlyLayout.root as ConstraintLayout)
        TransitionManager.beginDelayedTransition(root)
        constraintSet.applyTo(root)

        // This transition reports video as active in addition to the notification from
        // setLocalVideoCapturing.
        callEventBus.notifyVideoActive(true)
    }

    /**
     * Same constraint-copy approach as the local-only transition, using the two-way layout.
     */
    private fun transitionToTwoWayLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to two way layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")

        val twoWayLayout = DataBindingUtil.inflate<TwoWayLayoutBinding>(
            layoutInflater,
            R.layout.activity_video_call_two_way,
            null,
            false)
        val constraintSet = ConstraintSet()
        constraintSet.clone(twoWayLayout.root as ConstraintLayout)
        TransitionManager.beginDelayedTransition(root)
        constraintSet.applyTo(root)
    }

    /**
     * Same constraint-copy approach, returning to the plain call layout.
     */
    private fun transitionToCallLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to call layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")

        val callLayout = DataBindingUtil.inflate<CallActivityBinding>(
            layoutInflater,
            R.layout.activity_call,
            null,
            false)
        val constraintSet = ConstraintSet()
        constraintSet.clone(callLayout.root as ConstraintLayout)
        TransitionManager.beginDelayedTransition(root)
        constraintSet.applyTo(root)
    }

    /**
     * Same constraint-copy approach, using the remote-only layout.
     */
    private fun transitionToRemoteOnlyLayout() {
        Timber.i("[VIDEO-CALL][CALL-LOG] transitioning to remote only layout")
        Timber.d("[VIDEO-CALL][CALL-LOG] transitioning logic RemoteVideo:${isRemoteVideoEnabled()} LocalVideo: ${isLocalVideoEnabled()}")

        val remoteOnlyLayout = DataBindingUtil.inflate<RemoteOnlyLayoutBinding>(
            layoutInflater,
            R.layout.activity_video_call_remote_only,
            null,
            false)
        val constraintSet = ConstraintSet()
        constraintSet.clone(remoteOnlyLayout.root as ConstraintLayout)
        TransitionManager.beginDelayedTransition(root)
        constraintSet.applyTo(root)
    }

    /**
     * Uses EventBus's default posting thread and only records the start time. The next tick shows
     * it, unless callInfo supplies its own.
     */
    @Subscribe
    fun onConferenceStarted(conferenceStartedEvent: ConferenceStartedEvent) {
        callService.startTime = DateTimeFactory().millis
    }

    /**
     * Shows the duration label when the other side answers. The timer itself starts on the ONGOING
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUserAnsweredCall(userAnsweredCallEvent: UserAnsweredCallEvent) {
        Timber.d("recipAnsweredCallEvent")
        // Show the call duration
        callDuration.visibility = View.VISIBLE
    }


    /**
     * The end button rejects in INCOMING mode and hangs up in every other mode. Unknown or null
     * views are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.answer_button -> userPressedAnswer()
            R.id.end_button -> when (callMode) {
                CallMode.INCOMING -> userPressedReject()
                else -> userPressedHangup()
            }
            R.id.hold_button -> userPressedHold()
            R.id.speaker_button -> userPressedSpeaker()
            R.id.mute_button -> userPressedMute()
            R.id.back_button -> userPressedBack()
            R.id.video_button -> toggleLocalVideo()
            R.id.switch_camera_button -> videoCaptureService.switchCamera()
        }
    }

    companion object {

        /**
         * Builds an intent with only the contact jid, so the screen opens in ONGOING mode with
         * status CALL_STATUS_ONGOING unless the caller adds mode extras.
         */
        @JvmStatic
        fun createStartIntent(context: Context, contactJid: String): Intent {
            Timber.i("[CALL-LOG] createStartIntent()")
            val intent: Intent = Intent(context, CallActivity::class.java)
            intent.putExtra("EXTRA_CONTACT_JID", contactJid)
            // NEW_TASK lets a non-activity context start it, and CLEAR_TASK replaces any existing
            // task. NO_USER_ACTION keeps the departing activity from receiving onUserLeaveHint.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

        /**
         * Vibrates when the device has a vibrator and either the ringer is in vibrate mode, or the
         * ringer is normal with vibrate-when-ringing on. A missing setting counts as on. For
         * example, normal ringer with the setting at 0 returns false, while vibrate mode returns
         * true regardless.
         */
        @JvmStatic
        fun shouldVibrateOnIncoming(context: Context, vibrator: Vibrator): Boolean {
            var isVibrateEnabled = true

            try {
                if (Settings.System.getInt(context.contentResolver,
                        "vibrate_when_ringing") != 1) {
                    isVibrateEnabled = false
                }
            } catch (e: Settings.SettingNotFoundException) {
                // leave default (true)
            }

            val am : AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // && binds tighter than ||, so this reads as hasVibrator && ((normal && enabled) ||
            // vibrateMode). Silent mode always returns false.
            val shouldVibrate = vibrator.hasVibrator() && (am.ringerMode == AudioManager.RINGER_MODE_NORMAL && isVibrateEnabled || am.ringerMode == AudioManager.RINGER_MODE_VIBRATE)

            return shouldVibrate
        }

        /**
         * Saved across recreation with putSerializable and restored with a cast in
         * onRestoreInstanceState.
         */
        enum class CallMode {
            INCOMING,
            OUTGOING,
            ONGOING
        }
    }
}
