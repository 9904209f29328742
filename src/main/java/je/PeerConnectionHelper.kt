package je

import android.media.ToneGenerator
import android.os.Handler
import android.os.HandlerThread
import androidx.core.os.HandlerCompat
import app.call.CallSignalSender
import app.call.CallThreadHolder
import app.call.VideoCaptureService
import app.call.WebRtcCallService
import app.callstate.CallDispatcher
import app.signaling.CallMessage
import app.signaling.CallMessage.Action
import app.ui.callbacks.VideoTimerRunnable
import app.voip.state.HoldTonePlayer
import callstate.HoldStateChangedEvent
import callstate.LocalVideoTrackEvent
import callstate.MuteStateChangedEvent
import callstate.RemoteMediaStreamEvent
import callstate.RemoteVideoEnabledEvent
import calls.events.actions.CallCancelledOnErrorEvent
import calls.events.actions.UserAnsweredCallEvent
import com.fenvotor.saltim.calls.audio.CallAudioManager
import com.fenvotor.saltim.calls.events.WakeLockHolder
import com.fenvotor.saltim.calls.model.CallStatus
import com.fenvotor.saltim.db.CallRecord
import ee.CallStateChangedEvent
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jivesoftware.smack.packet.Stanza
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import repositories.CallRecordRepository
import timber.log.Timber
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The one-to-one calls. Signals travel as [CallMessage]s over the app's XMPP connection; each call has a WebRTC
 * peer connection. The caller sends INITIATE, the callee's device answers INITIATE_ACK and rings; when the user
 * answers, the callee sends ACCEPT and the caller the OFFER, the callee the ANSWER, both their ICE candidates
 * (TRANSPORT_INFO); the call is in progress once ICE connects. HOLD and VIDEO tell the other side about hold and
 * camera, TERMINATE ends (terminated, rejected, busy, cancelled). With several devices of the contact (MPop)
 * each is called; the first to accept gets the call, the others are cancelled.
 *
 * The state is kept under this object's lock. Incoming signals, WebRTC callbacks and the ringing timer run on
 * the call thread (CallThreadHolder); the screen and the call service call the public methods from their
 * threads. The call screens follow the sticky CallStateChangedEvent (CallStatus.CONTACTING ... RUNGOUT) and the
 * media events; every call that ends is written to the call log.
 */
@Singleton
class PeerConnectionHelper @Inject constructor(
    private val callSignalSender: CallSignalSender,
    private val callThreadHolder: CallThreadHolder,
    val peerConnectionClient: PeerConnectionClient,
    private val webRtcCallService: WebRtcCallService,
    private val videoCaptureService: VideoCaptureService,
    private val callRecordRepository: CallRecordRepository,
    private val wakeLockHolder: WakeLockHolder,
    private val callAudioManager: CallAudioManager,
    private val holdTonePlayer: HoldTonePlayer,
    private val callPresenter: CallPresenter
) {

    /** What the screens, notifications and services read of a call: a snapshot. */
    data class CallInfo(
        val callId: String,
        /** The other party's bare jid. */
        val jid: String,
        /** When the call got connected; 0 before. */
        val startTime: Long,
        val muted: Boolean,
        /** The signalling state, one of the first group of [CallStatus]. */
        val status: String?,
        val isVideo: Boolean,
        val isOutgoing: Boolean
    )

    /** One call with one device of the other party. */
    inner class Call(
        val callId: String,
        /** The other party's bare jid. */
        val jid: String,
        /** Where the signals go: the jid called, then the device that answered. */
        @Volatile var address: String,
        val isOutgoing: Boolean,
        val isVideo: Boolean
    ) {
        @Volatile var status: String? = null
        @Volatile var startTime = 0L
        val createdTime = System.currentTimeMillis()

        /** The microphone is off; set from the mute requests, the microphone track follows it. */
        var muted: Boolean = false
            set(value) {
                synchronized(this@PeerConnectionHelper) {
                    field = value
                    updateTracks(this)
                }
                EventBus.getDefault().postSticky(MuteStateChangedEvent(value))
            }

        internal var onHold = false
        internal var heldByContact = false
        internal var answered = false
        internal var reconnecting = false
        internal var videoEnabled = false
        internal var peerConnection: PeerConnection? = null
        internal var audioTrack: AudioTrack? = null
        internal var videoTrack: VideoTrack? = null
        internal var remoteDescriptionSet = false
        internal val pendingCandidates = ArrayList<IceCandidate>()

        fun info() = CallInfo(callId, jid, startTime, muted, status, isVideo, isOutgoing)
    }

    /** The call being set up or in progress, outgoing or incoming. */
    @Volatile
    var currentCall: Call? = null
        private set

    private val pending = ConcurrentHashMap<String, Call>()

    /** The further outgoing attempts to the contact's other devices while the current one rings. */
    val pendingCalls: Map<String, Call>
        get() = pending

    val callInfo: CallInfo?
        get() = currentCall?.info()

    private val attached: MutableSet<XMPPConnection> = Collections.newSetFromMap(WeakHashMap())

    init {
        XMPPConnectionRegistry.addConnectionCreationListener { attach(it) }
        callSignalSender.xmppConnectionService.connection?.let { attach(it) }
    }

    // ========================================
    // Requests from the screen and the call service
    // ========================================

    /** Calls [jid] (one device), as a video call when [isVideo]. */
    @Synchronized
    fun startCall(jid: String, isVideo: Boolean) {
        val call = Call(UUID.randomUUID().toString(), bareJid(jid), jid, true, isVideo)
        call.status = CallStatus.SENT_INITIATE
        val first = currentCall == null
        if (first) currentCall = call else pending[call.callId] = call
        Timber.i("[CALL-LOG] startCall %s to %s", call.callId, jid)
        if (!send(call, Action.INITIATE, if (isVideo) VIDEO else AUDIO)) {
            EventBus.getDefault().post(CallCancelledOnErrorEvent())
            if (first) endCall(call, CallStatus.CONNECTION_DOWN, missed = false, logged = false) else pending.remove(call.callId)
            return
        }
        if (first) {
            // The caller's camera track comes first: the screen that opens attaches it and starts the camera.
            if (isVideo) addVideoTrack(call)
            postState(CallStatus.CONTACTING)
            callPresenter.showOutgoingCall(call.info())
            scheduleTick()
        }
    }

    /** Answers the ringing incoming call: the peer connection is made and the caller told to send its offer. */
    @Synchronized
    fun resetCall() {
        val call = currentCall ?: return
        if (call.isOutgoing || call.status != CallStatus.RECEIVED_INITIATE) return
        Timber.i("[CALL-LOG] answering %s", call.callId)
        call.status = CallStatus.ACCEPTED
        call.answered = true
        cancelTick()
        if (!createPeerConnection(call) || !send(call, Action.ACCEPT, "")) {
            endCall(call, CallStatus.CONNECTION_DOWN, missed = false)
        }
    }

    /** Rejects the ringing incoming call. */
    @Synchronized
    fun rejectIncomingCall() {
        val call = currentCall ?: return
        if (call.isOutgoing || call.status != CallStatus.RECEIVED_INITIATE) return
        callSignalSender.sendRejectedSignal(call.address, call.callId)
        endCall(call, CallStatus.YOU_REJECTED, missed = false)
    }

    /** Hangs up: cancels an unanswered outgoing call, rejects a ringing incoming one, ends a connected one. */
    @Synchronized
    fun endP2PCall() {
        for (attempt in pending.values) send(attempt, Action.TERMINATE, CANCELLED)
        pending.clear()
        val call = currentCall ?: return
        when {
            !call.isOutgoing && call.status == CallStatus.RECEIVED_INITIATE -> {
                callSignalSender.sendRejectedSignal(call.address, call.callId)
                endCall(call, CallStatus.YOU_REJECTED, missed = false)
            }
            call.isOutgoing && !call.answered -> {
                send(call, Action.TERMINATE, CANCELLED)
                endCall(call, CallStatus.YOU_TERMINATED, missed = false)
            }
            else -> {
                callSignalSender.sendTerminatedSignal(call.address, call.callId)
                endCall(call, CallStatus.YOU_TERMINATED, missed = false)
            }
        }
    }

    /** Puts the current call on hold (no audio or video either way) or resumes it. */
    @Synchronized
    fun onHold(hold: Boolean) {
        val call = currentCall ?: return
        if (call.onHold == hold) return
        call.onHold = hold
        updateTracks(call)
        callSignalSender.sendHoldSignal(call.address, call.callId, hold)
        EventBus.getDefault().postSticky(HoldStateChangedEvent(hold))
        postState(
            when {
                hold -> CallStatus.YOU_HELD
                call.heldByContact -> CallStatus.CONTACT_HELD
                else -> CallStatus.ONGOING
            }
        )
    }

    /** The local video was switched on or off; the camera track is added to the call the first time. */
    @Synchronized
    fun onVideoEnabled(enabled: Boolean) {
        val call = currentCall ?: return
        call.videoEnabled = enabled
        if (enabled && call.videoTrack == null && call.peerConnection != null) {
            addVideoTrack(call)
            // The screen asked the camera to capture before the track existed.
            videoCaptureService.videoCapturer?.startCapture(640, 480, 30)
        }
        updateTracks(call)
        send(call, Action.VIDEO, if (enabled) ON else OFF)
    }

    /**
     * One beat of the ringing timer: an outgoing call nobody answered is given up after [RING_TIMEOUT_MS], an
     * incoming one stops ringing a little later (missed) if the caller's cancel got lost.
     */
    @Synchronized
    fun tick() {
        val call = currentCall ?: return
        val ringing = System.currentTimeMillis() - call.createdTime
        if (call.isOutgoing && !call.answered) {
            if (ringing >= RING_TIMEOUT_MS) {
                Timber.i("[CALL-LOG] %s was not answered", call.callId)
                for (attempt in pending.values) send(attempt, Action.TERMINATE, CANCELLED)
                pending.clear()
                send(call, Action.TERMINATE, CANCELLED)
                endCall(call, CallStatus.RUNGOUT, missed = false)
                return
            }
        } else if (!call.isOutgoing && call.status == CallStatus.RECEIVED_INITIATE) {
            if (ringing >= RING_TIMEOUT_MS + RING_GRACE_MS) {
                endCall(call, CallStatus.RUNGOUT, missed = true)
                return
            }
        } else {
            return
        }
        HandlerCompat.postDelayed(handler(), VideoTimerRunnable(this, 1), TICK, TICK_MS)
    }

    /** Ends any call and frees the call thread and the WebRTC factory (the app is going away). */
    @Synchronized
    fun shutdown() {
        endP2PCall()
        synchronized(callThreadHolder) {
            callThreadHolder.handler?.removeCallbacksAndMessages(null)
            callThreadHolder.handlerThread?.quitSafely()
            callThreadHolder.handlerThread = null
            callThreadHolder.handler = null
            callThreadHolder.dispatcher = null
        }
        peerConnectionClient.dispose()
    }

    // ========================================
    // Signals from the other party (CallDispatcher, on the call thread)
    // ========================================

    @Synchronized
    fun onInitiate(from: String, signal: CallMessage) {
        if (currentCall?.callId == signal.callId) return
        if (currentCall != null) {
            Timber.i("[CALL-LOG] busy: %s from %s", signal.callId, from)
            val busy = Call(signal.callId, bareJid(from), from, false, signal.content == VIDEO)
            send(busy, Action.TERMINATE, BUSY)
            recordCall(busy, missed = true)
            return
        }
        val call = Call(signal.callId, bareJid(from), from, false, signal.content == VIDEO)
        call.status = CallStatus.RECEIVED_INITIATE
        currentCall = call
        callSignalSender.sendInitiateAck(from, call.callId)
        postState(CallStatus.INCOMING)
        callPresenter.showIncomingCall(call.info())
        scheduleTick()
    }

    @Synchronized
    fun onInitiateAck(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        if (call.status != CallStatus.SENT_INITIATE) return
        val firstAck = currentCall?.status == CallStatus.SENT_INITIATE &&
                pending.values.none { it.status == CallStatus.RECEIVED_INITIATE_ACK }
        call.status = CallStatus.RECEIVED_INITIATE_ACK
        if (firstAck) postState(CallStatus.RINGING)
    }

    @Synchronized
    fun onAccept(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        if (!call.isOutgoing || call.answered) return
        // This device answered: the attempts to the other devices stop ringing.
        val previous = currentCall
        if (previous != null && previous !== call) send(previous, Action.TERMINATE, CANCELLED)
        pending.remove(call.callId)
        for (attempt in pending.values) send(attempt, Action.TERMINATE, CANCELLED)
        pending.clear()
        currentCall = call
        call.address = from
        call.answered = true
        call.status = CallStatus.ACCEPTED
        cancelTick()
        if (!createPeerConnection(call)) {
            callSignalSender.sendTerminatedSignal(call.address, call.callId)
            endCall(call, CallStatus.CONNECTION_DOWN, missed = false)
            return
        }
        createOffer(call)
    }

    /** The first offer, or a later one when the other side added its camera. */
    @Synchronized
    fun onOffer(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        val peerConnection = call.peerConnection ?: return
        peerConnection.setRemoteDescription(object : SdpAdapter("set remote offer") {
            override fun onSetSuccess() = onCallThread(call) {
                remoteDescriptionSet(call)
                peerConnection.createAnswer(object : SdpAdapter("create answer") {
                    override fun onCreateSuccess(sdp: SessionDescription) = onCallThread(call) {
                        peerConnection.setLocalDescription(object : SdpAdapter("set local answer") {
                            override fun onSetSuccess() = onCallThread(call) {
                                send(call, Action.ANSWER, sdp.description)
                            }
                        }, sdp)
                    }
                }, peerConnectionClient.sdpConstraints(call.isVideo || call.videoTrack != null))
            }
        }, SessionDescription(SessionDescription.Type.OFFER, signal.content))
    }

    @Synchronized
    fun onAnswer(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        val peerConnection = call.peerConnection ?: return
        peerConnection.setRemoteDescription(object : SdpAdapter("set remote answer") {
            override fun onSetSuccess() = onCallThread(call) { remoteDescriptionSet(call) }
        }, SessionDescription(SessionDescription.Type.ANSWER, signal.content))
    }

    @Synchronized
    fun onTransportInfo(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        val candidate = try {
            val json = JSONObject(signal.content)
            IceCandidate(json.getString("mid"), json.getInt("mline"), json.getString("sdp"))
        } catch (e: JSONException) {
            Timber.e("Failed to parse ICE candidate: $e")
            return
        }
        if (call.remoteDescriptionSet) {
            call.peerConnection?.addIceCandidate(candidate)
        } else {
            call.pendingCandidates.add(candidate)
        }
    }

    @Synchronized
    fun onRemoteHold(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        call.heldByContact = signal.content == ON
        if (call.heldByContact) {
            holdTonePlayer.playHoldTone()
            postState(CallStatus.CONTACT_HELD)
        } else {
            holdTonePlayer.stopHoldTone()
            postState(if (call.onHold) CallStatus.YOU_HELD else CallStatus.ONGOING)
        }
    }

    @Synchronized
    fun onRemoteVideo(from: String, signal: CallMessage) {
        find(from, signal) ?: return
        EventBus.getDefault().post(RemoteVideoEnabledEvent(signal.content == ON))
    }

    @Synchronized
    fun onTerminate(from: String, signal: CallMessage) {
        val call = find(from, signal) ?: return
        if (call !== currentCall) {
            pending.remove(call.callId)
            return
        }
        if (call.isOutgoing && !call.answered && pending.isNotEmpty()) {
            // This device said no, another one of the contact still rings.
            val next = pending.values.first()
            pending.remove(next.callId)
            currentCall = next
            return
        }
        val state = when (signal.content) {
            REJECTED -> CallStatus.CONTACT_REJECTED
            BUSY -> CallStatus.CONTACT_BUSY
            else -> CallStatus.CONTACT_TERMINATED
        }
        if (signal.content == BUSY) {
            holdTonePlayer.playSoundEffect(ToneGenerator.TONE_SUP_BUSY, 2000)
        } else if (call.startTime != 0L) {
            holdTonePlayer.playSoundEffect(ToneGenerator.TONE_PROP_PROMPT, 300)
        }
        // An incoming call the caller gave up on before it was answered was missed.
        endCall(call, state, missed = !call.isOutgoing && !call.answered)
    }

    // ========================================
    // Internals
    // ========================================

    private fun handler(): Handler = synchronized(callThreadHolder) {
        callThreadHolder.handler ?: run {
            val thread = HandlerThread("CallThread")
            thread.start()
            callThreadHolder.handlerThread = thread
            callThreadHolder.dispatcher = CallDispatcher(this)
            Handler(thread.looper).also { callThreadHolder.handler = it }
        }
    }

    /** Listens for call signals on [connection]; only those on the app's current connection are handled. */
    private fun attach(connection: XMPPConnection) {
        synchronized(attached) {
            if (!attached.add(connection)) return
        }
        connection.addSyncStanzaListener({ stanza -> onStanza(connection, stanza) }, CallMessage.filter)
    }

    private fun onStanza(connection: XMPPConnection, stanza: Stanza) {
        if (connection !== callSignalSender.xmppConnectionService.connection) return
        val signal = CallMessage.from(stanza) ?: return
        val from = stanza.from?.toString() ?: return
        Timber.d("[CALL-LOG] %s %s from %s", signal.action, signal.callId, from)
        handler().post { callThreadHolder.dispatcher?.dispatch(from, signal) }
    }

    /** The live call a signal belongs to; only its party's devices may signal it. */
    private fun find(from: String, signal: CallMessage): Call? {
        val call = currentCall?.takeIf { it.callId == signal.callId } ?: pending[signal.callId] ?: return null
        if (call.status == CallStatus.ENDED || bareJid(from) != call.jid) return null
        return call
    }

    private fun send(call: Call, action: Action, content: String): Boolean {
        val connection = callSignalSender.xmppConnectionService.connection ?: return false
        attach(connection)
        return try {
            connection.sendStanza(CallMessage.createMessage(call.address, call.callId, null, action, content, emptyMap()))
            true
        } catch (e: SmackException.NotConnectedException) {
            Timber.e("Error sending a call signal: $e")
            false
        } catch (e: InterruptedException) {
            Timber.e("Error sending a call signal: $e")
            false
        }
    }

    private fun createPeerConnection(call: Call): Boolean {
        val peerConnection = peerConnectionClient.createPeerConnection(Observer(call)) ?: return false
        call.peerConnection = peerConnection
        val audioTrack = peerConnectionClient.createAudioTrack()
        call.audioTrack = audioTrack
        peerConnection.addTrack(audioTrack, listOf(STREAM_ID))
        if (call.isVideo) addVideoTrack(call)
        updateTracks(call)
        return true
    }

    private fun addVideoTrack(call: Call) {
        val track = call.videoTrack ?: peerConnectionClient.createVideoTrack()?.also {
            call.videoTrack = it
            webRtcCallService.localVideoTrack = it
            EventBus.getDefault().postSticky(LocalVideoTrackEvent(it))
        } ?: return
        call.peerConnection?.addTrack(track, listOf(STREAM_ID))
        track.setEnabled(call.videoEnabled && !call.onHold)
    }

    private fun updateTracks(call: Call) {
        call.audioTrack?.setEnabled(!call.muted && !call.onHold)
        call.videoTrack?.setEnabled(call.videoEnabled && !call.onHold)
    }

    private fun createOffer(call: Call) {
        val peerConnection = call.peerConnection ?: return
        peerConnection.createOffer(object : SdpAdapter("create offer") {
            override fun onCreateSuccess(sdp: SessionDescription) = onCallThread(call) {
                peerConnection.setLocalDescription(object : SdpAdapter("set local offer") {
                    override fun onSetSuccess() = onCallThread(call) {
                        send(call, Action.OFFER, sdp.description)
                    }
                }, sdp)
            }
        }, peerConnectionClient.sdpConstraints(call.isVideo || call.videoTrack != null))
    }

    private fun remoteDescriptionSet(call: Call) {
        call.remoteDescriptionSet = true
        for (candidate in call.pendingCandidates) call.peerConnection?.addIceCandidate(candidate)
        call.pendingCandidates.clear()
    }

    private fun onIceConnectionChange(call: Call, state: PeerConnection.IceConnectionState) {
        Timber.i("[CALL-LOG] %s ICE %s", call.callId, state)
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                if (call.startTime == 0L) {
                    call.status = CallStatus.IN_PROGRESS
                    call.startTime = System.currentTimeMillis()
                    wakeLockHolder.acquire()
                    callAudioManager.startAudio()
                    postState(CallStatus.ONGOING)
                    EventBus.getDefault().post(UserAnsweredCallEvent())
                    callPresenter.showOngoingCall(call.info())
                } else if (call.reconnecting) {
                    postState(CallStatus.RECONNECTED)
                }
                call.reconnecting = false
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                if (call.startTime != 0L && !call.reconnecting) {
                    call.reconnecting = true
                    postState(CallStatus.RECONNECTING)
                }
            }
            PeerConnection.IceConnectionState.FAILED -> {
                callSignalSender.sendTerminatedSignal(call.address, call.callId)
                endCall(call, CallStatus.CONNECTION_DOWN, missed = false)
            }
            else -> {
            }
        }
    }

    private fun onRemoteStream(stream: MediaStream) {
        val track = stream.videoTracks.firstOrNull() ?: return
        webRtcCallService.remoteVideoTrack = track
        EventBus.getDefault().postSticky(RemoteMediaStreamEvent(track))
    }

    /** Releases the call's media and devices, logs it, and posts [state] (a CALL_STATUS_* string). */
    private fun endCall(call: Call, state: String, missed: Boolean, logged: Boolean = true) {
        if (call.status == CallStatus.ENDED) return
        Timber.i("[CALL-LOG] %s ended: %s", call.callId, state)
        call.status = CallStatus.ENDED
        cancelTick()
        call.peerConnection?.dispose()
        call.peerConnection = null
        call.audioTrack?.dispose()
        call.videoTrack?.dispose()
        videoCaptureService.release()
        webRtcCallService.localVideoTrack = null
        webRtcCallService.remoteVideoTrack = null
        wakeLockHolder.release()
        callAudioManager.stopAudio()
        holdTonePlayer.stopHoldTone()
        if (logged) recordCall(call, missed)
        if (currentCall === call) currentCall = null
        val bus = EventBus.getDefault()
        bus.removeStickyEvent(LocalVideoTrackEvent::class.java)
        bus.removeStickyEvent(RemoteMediaStreamEvent::class.java)
        bus.removeStickyEvent(HoldStateChangedEvent::class.java)
        bus.removeStickyEvent(MuteStateChangedEvent::class.java)
        postState(state)
        callPresenter.dismissCall(call.info())
    }

    /** One row of the call log: connected calls with their duration, missed ones marked. */
    private fun recordCall(call: Call, missed: Boolean) {
        val now = System.currentTimeMillis()
        val record = CallRecord().apply {
            call_id = call.callId
            contact_jid = call.jid
            date = Date(if (call.startTime != 0L) call.startTime else call.createdTime)
            duration = if (call.startTime != 0L) now - call.startTime else 0L
            outgoing = call.isOutgoing
            this.missed = missed
            conference = false
        }
        try {
            callRecordRepository.dao.insert(record)
        } catch (e: RuntimeException) {
            Timber.e("Failed to log call ${call.callId}: $e")
        }
    }

    private fun postState(state: String) {
        EventBus.getDefault().postSticky(CallStateChangedEvent(state))
    }

    private fun scheduleTick() {
        cancelTick()
        HandlerCompat.postDelayed(handler(), VideoTimerRunnable(this, 1), TICK, TICK_MS)
    }

    private fun cancelTick() {
        callThreadHolder.handler?.removeCallbacksAndMessages(TICK)
    }

    /** Runs [block] on the call thread under the lock, unless the call has ended meanwhile. */
    private fun onCallThread(call: Call, block: () -> Unit) {
        handler().post {
            synchronized(this) {
                if (call.status != CallStatus.ENDED) block()
            }
        }
    }

    private inner class Observer(private val call: Call) : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) =
            onCallThread(call) { onIceConnectionChange(call, newState) }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}

        override fun onIceCandidate(candidate: IceCandidate) = onCallThread(call) {
            val json = JSONObject()
                .put("mid", candidate.sdpMid)
                .put("mline", candidate.sdpMLineIndex)
                .put("sdp", candidate.sdp)
            send(call, Action.TRANSPORT_INFO, json.toString())
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

        override fun onAddStream(stream: MediaStream) = onCallThread(call) { onRemoteStream(stream) }

        override fun onRemoveStream(stream: MediaStream) {}

        override fun onDataChannel(dataChannel: DataChannel) {}

        /** A camera track added during the call needs a new offer from this side. */
        override fun onRenegotiationNeeded() = onCallThread(call) {
            if (call.status == CallStatus.IN_PROGRESS) createOffer(call)
        }
    }

    /** Logs the failures; a call not yet connected is ended, a connected one goes on without the step that failed. */
    private open inner class SdpAdapter(private val step: String) : SdpObserver {
        private val call = currentCall

        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Timber.e("[CALL-LOG] %s failed: %s", step, error)
            failed()
        }

        override fun onSetFailure(error: String) {
            Timber.e("[CALL-LOG] %s failed: %s", step, error)
            failed()
        }

        private fun failed() {
            val current = call ?: return
            onCallThread(current) {
                if (current.startTime == 0L) {
                    callSignalSender.sendTerminatedSignal(current.address, current.callId)
                    endCall(current, CallStatus.CONNECTION_DOWN, missed = false)
                }
            }
        }
    }

    companion object {
        const val RING_TIMEOUT_MS = 60_000L
        private const val RING_GRACE_MS = 5_000L
        private const val TICK_MS = 1_000L
        private val TICK = Any()
        private const val STREAM_ID = "ARDAMS"
        private const val VIDEO = "VIDEO"
        private const val AUDIO = "AUDIO"
        private const val ON = "ON"
        private const val OFF = "OFF"
        private const val BUSY = "BUSY"
        private const val REJECTED = "REJECTED"
        private const val CANCELLED = "CANCELLED"

        private fun bareJid(jid: String) = jid.substringBefore('/')
    }
}
