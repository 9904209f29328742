/*
 * Runs as an Android service that starts outgoing calls, watches the phone's own call state, and
 * turns event-bus events (reject, accept, hangup, hold, speaker, microphone, video) into calls on
 * peerConnectionHelper and writes to the flags on callService. onCreate registers the service on
 * the default EventBus and, if allowed, attaches a phone-state listener; onDestroy undoes both. A
 * StartForegroundEvent stores a notification and then restarts the service, so the following
 * onStartCommand can put it in the foreground with that notification. Clients in the same process
 * can also bind and reach the instance through LocalBinder to call initCallForContact or
 * initCallForJid directly.
 */
package com.fenvotor.saltim.voip

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.compose.ui.graphics.n0_2
import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import app.call.PeerHandlerService
import app.voip.state.CallStateChecker
import app.voip.state.CallStateHolder
import app.voip.state.HoldTonePlayer
import app.xmpp.support.XmppConnectionHolder
import com.fenvotor.saltim.calls.audio.CallAudioManager
import com.fenvotor.saltim.calls.events.BaseCallService
import calls.events.CallEventBus
import com.fenvotor.saltim.calls.events.RejectRunnable
import callstate.RemoteMediaStreamEvent
import callstate.RemoteVideoEnabledEvent
import com.fenvotor.saltim.calls.events.TerminateRunnable
import callstate.VideoToggledEvent
import com.fenvotor.saltim.calls.events.WakeLockHolder
import calls.events.actions.CallHoldRequestEvent as AcceptFromNotificationEvent
import calls.events.actions.BooleanFlag
import calls.events.actions.CallEndedEvent
import calls.events.actions.DismissAction
import calls.events.actions.FlagHolder
import calls.events.actions.HangupEvent
import calls.events.actions.MuteRequestEvent
import calls.events.actions.CallEndedEvent as RejectFromNotificationEvent
import calls.events.actions.ForegroundStartEvent as StartForegroundEvent
import calls.events.actions.ForegroundStopEvent as StopForegroundEvent
import com.fenvotor.saltim.calls.model.CallStatus
import je.PeerConnectionHelper
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.db.Contact
import permissions.PermissionService
import preferences.PreferenceService
import com.fenvotor.saltim.services.MediaPlayerService
import app.system.SystemService
import time.DateTimeFactory
import util.ListUtils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

@AndroidEntryPoint
class CallManager : BaseCallService() {

    companion object {

        /**
         * Returns the active conference's room as a string. It returns an empty string when the
         * application has no conference manager or that manager has no active conference.
         * JvmStatic lets Java callers use it without the companion.
         */
        @JvmStatic
        fun getCurrentConferenceRoom() : String{
            var conferenceRoom = ""

            if(SaltIMApplication.instance.getConferenceManager() != null){
                if (SaltIMApplication.instance.getConferenceManager()?.activeConference != null) {
                    conferenceRoom = SaltIMApplication.instance.getConferenceManager()!!
                        .activeConference!!.chat.room.toString()
                }
            }

            return conferenceRoom
        }

        /**
         * Returns false when the conference manager is null; otherwise it returns the manager's
         * isInConference result.
         */
        @JvmStatic
        fun isConferenceCallActive(): Boolean {
            var isConferenceCallActive = false

            if(SaltIMApplication.instance.getConferenceManager() != null){
                if (SaltIMApplication.instance.getConferenceManager()!!.isInConference()){
                    isConferenceCallActive = true
                }
            }

            return isConferenceCallActive
        }
    }

    // ========================================
    // Members
    // ========================================

    @Inject
    lateinit var permissionService: PermissionService
    @Inject
    lateinit var callConnectionStatusService: CallStateChecker
    /**
     * Used to post call events, and its isInitiating flag is set to false before every outgoing
     * call.
     */
    @Inject
    lateinit var callEventBus: CallEventBus

    @Inject
    lateinit var callSoundEffectService: HoldTonePlayer

    @Inject
    lateinit var systemService: SystemService

    @Inject
    lateinit var peerHandlerService : PeerHandlerService

    @Inject
    lateinit var peerConnectionHelper: PeerConnectionHelper

    @Inject
    lateinit var screenLockManager: WakeLockHolder

    @Inject
    lateinit var callAudioManager: CallAudioManager

    /**
     * Holds the call flags that rejectCall and the hangup handler set back to false.
     */
    @Inject
    lateinit var callService: CallStateHolder

    @Inject
    lateinit var xmppConnectionService: XmppConnectionHolder

    @Inject
    lateinit var preferenceService: PreferenceService

    /**
     * Keeps registerPhoneStateListener from calling listen twice and tells onDestroy whether it
     * has anything to unregister.
     */
    private var isPhoneListenerRegistered = false

    /**
     * Stays null until onStartForeground stores the notification from a StartForegroundEvent.
     */
    private var foregroundNotification: Notification? = null

    // Binder handed out in onBind()
    private val binder = LocalBinder()

    /**
     * Gives bound clients in the same process a direct reference to this service instance.
     */
    inner class LocalBinder : Binder() {
        val callManager: CallManager
            get() = this@CallManager
    }

    // ========================================
    // Utility methods
    // ========================================

    fun initCallForContact(contact: Contact, isVideoCall: Boolean) {

        // TODO: Decouple logic from ui

        if (xmppConnectionService.isConnectionReady()) {
            Timber.i("[CALL-LOG] initCall() onCallListener is connected")

            // A call starts only when neither a VoIP call nor a GSM call is active. An active
            // conference does not block the call here; it only changes the log message below.
            if (!callConnectionStatusService.isInCall && !peerHandlerService.isOnGsmCall) {
                // With MPop enabled, every JID of the contact is dialled. For example, two JIDs
                // cause two startCall calls and two hold-tone loads. Otherwise only contact.jid is
                // dialled, wrapped in a one-element list.
                val jids : List<String> =
                    if (preferenceService.isMPopEnabled())
                        // The !! throws if the contact has no jids list while MPop is enabled.
                        contact.jids!!
                    else
                        ListUtils.asArrayList(contact.jid)

                for (jid in jids) {
                    Timber.i("[CALL-LOG] initCall for JID: $jid")
                    Timber.i("[CALL-LOG] initCall() we're not on a call or GSM call")
                    callEventBus.isInitiating = false
                    callSoundEffectService.loadHoldTone()
                    peerConnectionHelper.startCall(jid, isVideoCall)
                }
                // Returning here skips the "already on a call" toast.
                return
            }

            // A GSM call takes precedence in the log. The VoIP-call and conference messages are
            // checked only when there is no GSM call.
            if (peerHandlerService.isOnGsmCall) {
                Timber.i("[CALL-LOG] Cannot init call as we're currently on a GSM call")
            }
            else {
                if (callConnectionStatusService.isInCall) {
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a call. Id: %s",
                        if (peerConnectionHelper.currentCall != null) peerConnectionHelper.currentCall!!.callId else ""
                    )
                } else if (isConferenceCallActive()) {
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a conference call. Id: %s",
                        getCurrentConferenceRoom()
                    )
                }
            }

            // The same toast is shown whatever reason blocked the call, including when none of the
            // logged cases matched.
            Toast.makeText(
                this,
                getString(R.string.already_on_call_call_contact),
                Toast.LENGTH_SHORT
            ).show()
        }
        else {
            // With no ready XMPP connection, nothing is attempted and the user is told the app is
            // waiting for the network.
            Timber.i("[CALL-LOG] initCall() we're not connected. Cannot make a call")
            Toast.makeText(this, getString(R.string.waiting_for_network), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Works like initCallForContact for a single JID, with no MPop expansion, and it logs the JID
     * before the connection check.
     */
    fun initCallForJid(jid: String, isVideoCall: Boolean) {

        // TODO: Decouple logic from ui
        Timber.i("[CALL-LOG] initCall for JID: $jid")

        if (xmppConnectionService.isConnectionReady()) {
            Timber.i("[CALL-LOG] initCall() onCallListener is connected")

            if (!callConnectionStatusService.isInCall && !peerHandlerService.isOnGsmCall) {
                Timber.i("[CALL-LOG] initCall() we're not on a call or GSM call")
                callEventBus.isInitiating = false
                callSoundEffectService.loadHoldTone()
                peerConnectionHelper.startCall(
                    jid,
                    isVideoCall
                )
                return
            }

            if (peerHandlerService.isOnGsmCall) {
                Timber.i("[CALL-LOG] Cannot init call as we're currently on a GSM call")
            }
            else {
                if (callConnectionStatusService.isInCall) {
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a call. Id: %s",
                        if (peerConnectionHelper.currentCall != null) peerConnectionHelper.currentCall!!.callId else ""
                    )
                } else if (isConferenceCallActive()) {
                    Timber.i(
                        "[CALL-LOG] Cannot init call as we're currently on a conference call. Id: %s",
                        getCurrentConferenceRoom()
                    )
                }
            }

            Toast.makeText(
                this,
                getString(R.string.already_on_call_call_contact),
                Toast.LENGTH_SHORT
            ).show()
        }
        else {
            Timber.i("[CALL-LOG] initCall() we're not connected. Cannot make a call")
            Toast.makeText(this, getString(R.string.waiting_for_network), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Kept in a field so the same listener object can later be unregistered with LISTEN_NONE in
     * onDestroy.
     */
    private val phoneStateListener = CallStateListener()

    inner class CallStateListener : PhoneStateListener() {

        override fun onCallStateChanged(state: Int, incomingNumber: String) {

            // The indices match TelephonyManager's CALL_STATE_IDLE (0), CALL_STATE_RINGING (1) and
            // CALL_STATE_OFFHOOK (2). Any other state value would throw an
            // ArrayIndexOutOfBoundsException here.
            val telephonyStates = arrayOf(
                "idle", "ringing", "active"
            )

            Timber.d("Current telephony state: %s", telephonyStates[state])

            // Call-specific reactions happen only while peerConnectionHelper has a current call.
            peerConnectionHelper.currentCall?.let { call ->
                when (state) {

                    // A phone call ringing during one of our calls ends an outgoing call that is
                    // still being set up (SENT_INITIATE or RECEIVED_INITIATE_ACK) with a
                    // HangupEvent. It dismisses an incoming call that is not yet answered
                    // (RECEIVED_INITIATE) with a DismissAction. In both cases the current time is
                    // recorded, and other statuses are ignored.
                    TelephonyManager.CALL_STATE_RINGING -> {

                        call.status?.let { currentState ->
                            when (currentState) {
                                CallStatus.SENT_INITIATE, CallStatus.RECEIVED_INITIATE_ACK -> {
                                    // duration is given the current time in milliseconds, not an
                                    // elapsed span.
                                    callService.duration = DateTimeFactory().millis

                                    callEventBus.post(HangupEvent())
                                }
                                CallStatus.RECEIVED_INITIATE -> {
                                    callEventBus.post(DismissAction())
                                    callService.duration = DateTimeFactory().millis
                                }
                                else -> {
                                }
                            }
                        }?: Timber.e("The current state was null")
                    }

                    // When the phone call is answered while our call is IN_PROGRESS,
                    // BooleanFlag(true) is posted, the event that onEvent(BooleanFlag) below turns
                    // into a hold.
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        call.status?.let { currentState ->
                            if (currentState == CallStatus.IN_PROGRESS) {
                                callEventBus.post(BooleanFlag(true))
                            }
                        }
                    }

                    else -> {
                    }
                }
            }

            // The hold tone is stopped on every OFFHOOK, even when no VoIP call is current.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callSoundEffectService.stopHoldTone()
            }
        }
    }

    // Registers this service on the event bus and, when permitted, listens for
    // phone call state changes.
    fun registerPhoneStateListener() {

        // This check keeps repeat calls harmless, since greenrobot EventBus throws if the same
        // subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // On Android 12 and later without the phone-state permission, it returns after the bus
        // registration but before the listener. Calling it again after the permission is granted
        // completes the setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !permissionService.hasPhoneStatePermission()) {
            return
        }

        if (!isPhoneListenerRegistered) {
            // The TelephonyManager is taken from systemService's context rather than from this
            // service.
            val tm = systemService.context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            isPhoneListenerRegistered = true
        }
    }

    // ========================================
    // Lifecycle methods
    // ========================================

    override fun onCreate() {
        super.onCreate()
        // Event subscriptions and the phone listener are in place from service creation on.
        registerPhoneStateListener()
    }

    override fun onDestroy() {
        // Unregisters in the reverse order of registerPhoneStateListener before the base class is
        // destroyed.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        if (isPhoneListenerRegistered) {
            val tm = systemService.context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // LISTEN_NONE detaches the same listener instance that was registered.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            isPhoneListenerRegistered = false
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind returns the same binder, so all bound clients share this one instance.
        return binder
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        // Below Android 14, the service enters the foreground with id 1, the same id that the
        // hangup handler later cancels. From Android 14 on, the stored notification is passed to
        // n0_2.e only when it is not null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, foregroundNotification)
        } else {
            Timber.d("Morgan - this is being called - in call manager")
            val notification = foregroundNotification
            if (notification != null) {
                n0_2.e(this, notification)
            }
        }

        // START_NOT_STICKY stops the system from recreating the service after it is killed; a new
        // StartForegroundEvent is needed.
        return Service.START_NOT_STICKY
    }

    @Subscribe
    fun onStartForeground(startEvent: StartForegroundEvent) {

        // The notification is stored before the service start is requested, so the onStartCommand
        // it triggers finds it.
        this.foregroundNotification = startEvent.notification
        SaltIMApplication.instance.applicationContext.startForegroundService(
            Intent(SaltIMApplication.instance.applicationContext, CallManager::class.java))
    }

    @Subscribe
    fun onStopForeground(stopEvent: StopForegroundEvent) {
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    // ========================================
    // Call Handling Methods
    // ========================================

    @Subscribe
    fun onEvent(event: DismissAction) {
        // A DismissAction rejects the incoming call with no delayed follow-up, unlike the
        // notification path below.
        Timber.i("[CALL-LOG] onEvent(reject) call reject()")
        rejectCall()
    }

    /**
     * Rejects the call from the notification, then runs a follow-up after a delay.
     */
    @Subscribe
    fun onEvent(event: RejectFromNotificationEvent) {

        // Rejects the call, then runs RejectRunnable 3500 ms later on the current thread's
        // Handler.
        Timber.i("[CALL-LOG] onEvent(rejectFromNotification) calling reject and app is going Background")
        rejectCall()

        // Run the follow-up after a 3.5 sec delay
        Handler().postDelayed(RejectRunnable(), 3500L)
    }

    /**
     * Removes the incoming-call notification and clears the muted, ringing and video flags before
     * telling peerConnectionHelper to reject the incoming call.
     */
    private fun rejectCall() {
        Timber.i("[CALL-LOG] reject() - cancelling incoming p2p call notification")
        NotificationHelper.cancelIncomingP2PCall(this)
        callService.isMuted = false
        callService.isRinging = false
        callService.isVideoEnabled = false
        peerConnectionHelper.rejectIncomingCall()
    }

    @Subscribe
    fun onEvent(accept: AcceptFromNotificationEvent) {
        Timber.i("[CALL-LOG] onEvent(acceptFromNotification). cancelling incoming p2p call notification")
        NotificationHelper.cancelIncomingP2PCall(this)
        // The event's name field is used as the JID of the caller.
        val jid = accept.name
        Timber.i("[CALL-LOG] startIncomingCallFromNotification()")
        val callIntent = CallActivity.createStartIntent(
            this,
            jid
        )
        // These extras open CallActivity in incoming mode as an already answered call, with the
        // event's video setting.
        callIntent.putExtra("EXTRA_INCOMING_MODE", true)
        callIntent.putExtra("EXTRA_ALREADY_ANSWERED", true)
        callIntent.putExtra("IS_VIDEO_CALL", accept.isVideoCall)
        startActivity(callIntent)
    }

    /**
     * Terminates the current call and cleans up the call state.
     */
    @Subscribe
    fun onEvent(event: HangupEvent) {
        Timber.i("[CALL-LOG] onEvent(terminate)")

        // The helper read through callConnectionStatusService decides whether there is anything to
        // end. The injected peerConnectionHelper then decides between a normal P2P end and the
        // manual cleanup below.
        val p2pCallStatus = callConnectionStatusService.peerConnectionHelper

        // Terminate pending and / or current call
        if (p2pCallStatus.currentCall != null || p2pCallStatus.pendingCalls.isNotEmpty()) {
            if (peerConnectionHelper.currentCall != null || peerConnectionHelper.pendingCalls.isNotEmpty()) {
                Timber.i("[CALL-LOG] onEvent(terminate) we're on a p2p call. End call")
                peerConnectionHelper.endP2PCall()
            }
            else {
                Timber.i("[CALL-LOG] onEvent(terminate) we're on a non p2p call. cleanup call state")
                Timber.d("[CALL-LOG] Cleaning Call State")

                // The wake lock is released only if it is marked as held, and the held flag is
                // cleared in either case.
                if(screenLockManager.isHeld) {
                    screenLockManager.wakeLock.release(1)
                }
                screenLockManager.isHeld = false

                callService.isScreenSharing = false
                callService.isRecording = false
                callService.isConnected = false

                callAudioManager.stopAudio()
                callService.isRinging = false
                callService.isMuted = false
                callService.isVideoEnabled = false

                callSoundEffectService.stopSoundEffect()
                callSoundEffectService.release()

                // Every sticky event on the default bus is removed before CallEndedEvent is
                // posted.
                EventBus.getDefault().removeAllStickyEvents()
                callEventBus.post(CallEndedEvent())

                NotificationHelper.cancelOngoingNotification()
                NotificationHelper.cancelOutgoingNotification()

                stopForeground(true)
            }

            // These three flags are reset whichever branch ran above.
            callService.isMuted = false
            callService.isRinging = false
            callService.isVideoEnabled = false

            (stopService(Intent(this, MediaPlayerService::class.java)))

            // Stop hold tone
            callSoundEffectService.stopHoldTone()
        }

        // Notification id 1 is cancelled and TerminateRunnable is scheduled for 3500 ms later even
        // when no call or pending call existed.
        NotificationHelper.cancelNotification(1, this)

        Handler().postDelayed(TerminateRunnable(), 3500L)
    }

    @Subscribe
    fun onEvent(speakerEvent: FlagHolder) {

        // The speaker state is stored in callService.isRinging, and that stored value is what
        // setSpeakerOn receives.
        val activated = speakerEvent.enabled
        Timber.i("[CALL-LOG] onEvent(speakerEvent). is activated? %s", activated)

        callService.isRinging = activated
        callAudioManager.setSpeakerOn(callService.isRinging)
    }

    // Pause and play
    @Subscribe
    fun onEvent(e: BooleanFlag) {

        // The hold state is stored in callService.isMuted before peerConnectionHelper.onHold is
        // called with it.
        val activated = e.enabled
        Timber.i("[CALL-LOG] onEvent(hold). is activated? %s", activated)

        callService.isMuted = activated

        // Put the current call on hold or resume it
        peerConnectionHelper.onHold(activated)
    }

    @Subscribe
    fun onEvent(microphoneEvent: MuteRequestEvent) {

        // Both fields get the negation of muted. For example, muted = true sets isVideoEnabled to
        // false and sets the current call's muted to false. Nothing happens to the call when there
        // is none.
        val muted = microphoneEvent.muted
        Timber.i("[CALL-LOG] onEvent(microphone). is activated? %s", muted)
        callService.isVideoEnabled = !muted
        peerConnectionHelper.currentCall?.muted = !muted
    }

    @Subscribe
    fun onEvent(e: VideoToggledEvent) {
        // VideoToggledEvent also reaches onLocalVideoToggled, so every such event both toggles
        // video on the peer connection and sets isScreenSharing. The two handlers run in no
        // guaranteed order.
        peerConnectionHelper.onVideoEnabled(e.enabled)
    }

    @Subscribe
    fun onRemoteMediaStreamReceived(remoteMsEvent: RemoteMediaStreamEvent?) {
        // A null event sets isConnected to false, and any non-null event sets it to true.
        callService.isConnected = remoteMsEvent != null
    }

    @Subscribe
    fun onRemoteVideoToggled(event: RemoteVideoEnabledEvent) {
        // The remote side's video state is stored in callService.isRecording.
        callService.isRecording = event.enabled
    }

    @Subscribe
    fun onLocalVideoToggled(event: VideoToggledEvent) {
        // The local video state is stored in callService.isScreenSharing.
        callService.isScreenSharing = event.enabled
    }
}
