/*
 * Runs one conference call at a time as an Android foreground service, using XMPP multi-user chat
 * rooms for membership and WebRTC peer connections for audio. The inner XmppConnectionListener
 * attaches the signaling listener, the IQ handler and the invitation listener to each
 * authenticated connection and removes them when the connection closes. Room invitations, EventBus
 * events from the UI and participant join or leave callbacks create, join, update or tear down
 * activeConference, the shared state that nearly every method reads through isInConference.
 * Signaling messages move each peer's PeerConnection through initiate, offer or answer, and ICE
 * candidate steps. Teardown runs through cleanup, logCallEnded and loadRooms, which republishes
 * the room list as a sticky event.
 */
package com.fenvotor.saltim.voip

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Pair
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import account.SaltAccountService
import appcontext.ContextProvider
import app.audio2.AudioHelper
import app.voip.state.CallStateChecker
import app.voip.state.CallStateHolder
import com.fenvotor.saltim.calls.model.CallStatus

import com.cascade.secure.R
import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.receivers.EventBusReceiver
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity

import conference.BaseConferenceService
import ee.CallStateChangedEvent
import conference.ConferenceDelayRunnable
import conference.ConferenceFilter
import conference.ConferenceStanzaListener
import calls.events.actions.ConferenceStateEvent
import contacts.ContactEntry
import callstate.GsmInterruptEvent
import conference.IqStanzaListener
import conference.MessageFilter
import conference.MicrophoneWakeLock
import conference.SpeakerStateEvent

import config.PortalConfig

import repositories.CallRecordRepository
import repositories.ContactRepository

import calls.events.actions.ConferenceAcceptEvent as AcceptEvent
import calls.events.actions.ClearAction
import calls.events.actions.ConferenceDestroyedEvent
import calls.events.actions.ContactInfo
import calls.events.actions.ContactMap
import calls.events.actions.ConferenceJoinRequest as JoinEvent
import calls.events.actions.MemberList
import events.MembersListEvent
import calls.events.actions.ConferenceMuteRequest as MicrophoneEvent
import events.ParticipantsEvent
import calls.events.actions.ConferenceDeclineEvent as RejectCallEvent
import calls.events.actions.ConferenceLeaveRequest as RemoveRoomEvent
import calls.events.actions.ConferenceCreateRequest as RoomsUpdateEvent
import calls.events.actions.ConferenceRoomEvent as ShowConferenceEvent
import calls.events.actions.ConferenceStateEvent as SpeakerEvent
import calls.events.actions.TerminateEvent
import calls.events.actions.UserRejectedEvent

import extensions.CallLogExtension
import extensions.CallOutcome
import extensions.CallType

import app.groupsync.KeyBackupRecipientResolver

import app.xmpp.support.LocalUserIdentity

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import chat.helpers.JidUtils

import jingle.JingleStanza
import jingle.RtpDescriptionElement

import mpop.MpopSender
import app.messaging.MpopService

import app.notification.NotificationService

import org.jivesoftware.smack.AbstractConnectionListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.NotFilter
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.muc.Affiliate
import org.jivesoftware.smackx.muc.InvitationListener
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jxmpp.jid.EntityJid
import org.jxmpp.jid.impl.JidCreate
import jingle.ContentElement
import android.content.pm.ServiceInfo
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

import permissions.PermissionService

import preferences.PreferenceService

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ringtone.RingtoneHolder

import rooms.RoomRepository

import signaling.MingleExtension
import signaling.MingleExtension.SignalType
import je.PeerConnectionHelper

import sources.SourceElement
import sources.SourceInfoElement

import time.TimeProvider

import timber.log.Timber

/**
 * Service that handles conferencing. It is a Foreground service.
 */
class ConferenceManager : BaseConferenceService(),
    InvitationListener,
    Peer.StanzaSender,
    CallAudioRouter.Listener,
    ConferenceCallInfo.Listener,
    Peer.ConnectionListener {

    /**
     * Holds microphone state shared across the process, and registers the signaling extension
     * provider once when the companion is initialised.
     */
    companion object {

        /**
         * True means the microphone is unmuted. setMicrophoneState writes it, and the destroy and
         * terminate handlers reset it to false.
         */
        @JvmField
        var microphoneEnabled = false

        /**
         * Takes a muted flag, stores its inverse and posts it as MicrophoneEvent(enabled). The
         * subscriber onEvent(MicrophoneEvent) then calls setMute(!enabled), so
         * setMicrophoneState(true) ends in setMute(true) on the active conference.
         */
        @JvmStatic
        fun setMicrophoneState(muted: Boolean) {
            Timber.i("[CONF-CALL-LOG] setMicrophoneState: $muted")
            microphoneEnabled = !muted
            EventBus.getDefault().post(MicrophoneEvent(!muted))
        }

        /**
         * Smack needs this registration to parse "mingle" elements in this namespace into
         * MingleExtension. Without it, the getExtension call in stanzaListener would not yield the
         * typed extension that every signaling branch reads.
         */
        init {
            ProviderManager.addExtensionProvider(
                "mingle",
                "http://www.saltim.com/sm",
                MingleExtension.Provider()
            )
        }
    }

    /**
     * The injected fields are nullable but most code reads them with !!, so each one must be set
     * before the code that uses it runs. onCreate already reads peerConnectionHelper, and
     * buildIceServers reads preferences.
     */
    @Inject
    @JvmField
    var roomRepository: RoomRepository? = null

    @Inject
    @JvmField
    var ringtoneHolder: RingtoneHolder? = null

    @Inject
    @JvmField
    var microphoneWakeLock: MicrophoneWakeLock? = null

    @Inject
    @JvmField
    var peerConnectionHelper: PeerConnectionHelper? = null

    @Inject
    @JvmField
    var callStateChecker: CallStateChecker? = null

    @Inject
    @JvmField
    var contextProvider: ContextProvider? = null

    /**
     * Its isConnected flag is switched together with the ringtone's ringing state in the accept,
     * join and speaker handlers, and cleanup and the reject handler reset it.
     */
    @Inject
    @JvmField
    var wakeLockState: CallStateHolder? = null

    @Inject
    @JvmField
    var preferences: PreferenceService? = null

    @Inject
    @JvmField
    var conferenceNotifier: NotificationService? = null

    @Inject
    @JvmField
    var permissionChecker: PermissionService? = null

    @Inject
    @JvmField
    var mpopService: MpopService? = null

    @Inject
    @JvmField
    var mpopSender: MpopSender? = null

    @Inject
    @JvmField
    var saltAccountService: SaltAccountService? = null

    @Inject
    @JvmField
    var callRecordRepository: CallRecordRepository? = null

    @Inject
    @JvmField
    var contactRepository: ContactRepository? = null

    @Inject
    lateinit var groupChatService: KeyBackupRecipientResolver

    /**
     * The single conference this service tracks, where null means no conference.
     * invitationReceived, the RoomsUpdateEvent handler and joinRoom set it. The reject path clears
     * it, and cleanup clears it only while it is not terminated.
     */
    var activeConference: ConferenceCallInfo? = null

    /**
     * Created in onCreate with this service as both context and route listener. cleanup
     * unregisters its receiver and resets its audio flags.
     */
    var callAudioRouter: CallAudioRouter? = null

    private var peerConnectionFactory: PeerConnectionFactory? = null

    /**
     * Built in onCreate. getIceServers rebuilds it when it is empty, and updateTurnServer replaces
     * its contents in place.
     */
    private var iceServers: LinkedList<PeerConnection.IceServer>? = null

    private val binder: LocalBinder = LocalBinder()
    /**
     * The no-argument Handler binds to the looper of the thread constructing the service.
     * timeoutRunnable is posted and removed on this one instance, and removeCallbacks only cancels
     * posts made through the same handler.
     */
    private val handler = Handler()

    // Posted when an invite arrives and removed once it is accepted or rejected.
    private val timeoutRunnable = Runnable { rejectCall() }
    /**
     * These filters and listeners are added to the connection in
     * XmppConnectionListener.authenticated and removed in connectionClosed.
     */
    private val messageFilter = MessageFilter()
    private val stanzaListenerImpl = ConferenceStanzaListener(this)
    private val conferenceFilter = ConferenceFilter()
    private val iqStanzaListener = IqStanzaListener(this)
    /**
     * Prevents registering phoneListener twice, and tells onDestroy whether there is a listener to
     * unregister. onConferenceAccepted also uses it to decide whether to post AcceptEvent.
     */
    private var phoneStateListening = false
    /**
     * Created and loaded in startConference and released in cleanup. Both sound ids stay 0 until
     * loaded, and joined() skips playback while the pool is null.
     */
    private var soundPool: SoundPool? = null
    private var joinSoundId = 0
    private var leaveSoundId = 0
    /**
     * Built in startConference before the service is started and read by onStartCommand. On API 34
     * and later, startForeground is skipped while this is null.
     */
    private var ongoingNotification: Notification? = null

    /**
     * Created in onCreate. It also carries the live connection and chatManager that room creation,
     * joining, invitation decline and sendStanza all read.
     */
    var connectionListener: XmppConnectionListener? = null

    /**
     * [StanzaListener] for receiving signaling [Stanza]s for Conferencing.
     */
    private val stanzaListener =
        StanzaListener { packet ->
            if (!isInConference()) {
                // Signals that arrive after teardown are dropped here, because every branch below
                // dereferences activeConference.
                Timber.w("Conference removed before signalling completed")
                return@StanzaListener
            }
            // The listener is registered in authenticated() behind MingleExtension.filter combined
            // with a filter that drops error messages, and this cast and extension lookup rely on
            // that filter.
            val extension: MingleExtension = (packet as Message).getExtension(
                "mingle",
                "http://www.saltim.com/sm"
            )
            // The full sender address string is the key for activeConference.peers. OFFER, ANSWER
            // and TRANSPORT_INFO find their peer only when addPeer stored it under this same
            // string.
            val from = packet.from.toString()
            val signalType = extension.signalType
            Timber.d("FROM: %s", from)
            Timber.d("Conference signal [$signalType]")

            // INITIATE makes this side the offerer. It adds a peer keyed by the sender,
            // acknowledges with INITIATE_ACK carrying an empty sdp and an empty data map, and then
            // starts an offer. INITIATE is not part of the else-if chain below, so that chain
            // matches nothing for this signal.
            if (signalType == SignalType.INITIATE) {
                val peer = activeConference!!.addPeer(
                    from,
                    extension.roomName,
                    this@ConferenceManager,
                    peerConnectionFactory,
                    getIceServers(),
                    this@ConferenceManager
                )
                val myData = HashMap<String, String>()
                val stanza: Stanza = MingleExtension.build(
                    peer.peerId,
                    peer.sessionId,
                    JidUtils.parseLocalpart(peer.peerId),
                    SignalType.INITIATE_ACK,
                    "",
                    myData
                )
                peer.stanzaSender.sendStanza(stanza)

                // The constraints ask the remote side to send audio but no video, which keeps the
                // conference audio-only.
                val sdpMediaConstraints = MediaConstraints()

                sdpMediaConstraints.mandatory
                    .add(
                        MediaConstraints.KeyValuePair(
                            "OfferToReceiveAudio",
                            "true"
                        )
                    )
                sdpMediaConstraints.mandatory
                    .add(
                        MediaConstraints.KeyValuePair(
                            "OfferToReceiveVideo",
                            "false"
                        )
                    )
                // createOffer is asynchronous, and the generated local description is delivered to
                // peer.observer rather than returned here.
                peer.peerConnection!!
                    .createOffer(peer.observer, sdpMediaConstraints)
            }

            // For OFFER and ANSWER this field holds SDP text. For TRANSPORT_INFO it holds a
            // JSON-encoded ICE candidate.
            val signalSdp = extension.sdp
            // A remote offer requires that a peer for this sender was already added, since its
            // connection receives the remote description directly.
            if (signalType == SignalType.OFFER) {
                val peer = activeConference!!.peers[from]
                peer!!.peerConnection!!
                    .setRemoteDescription(
                        peer.observer,
                        SessionDescription(SessionDescription.Type.OFFER, signalSdp)
                    )
            } else if (signalType == SignalType.ANSWER) {
                // ANSWER completes the exchange this side began on INITIATE, and it is
                // acknowledged with ANSWER_ACK. Answers from senders with no peer are logged and
                // ignored.
                val peer = activeConference!!.peers[from]
                if (peer != null) {
                    peer.peerConnection!!.setRemoteDescription(
                        peer.observer,
                        SessionDescription(
                            SessionDescription.Type.ANSWER, signalSdp
                        )
                    )
                    val myData = HashMap<String, String>()
                    val stanza: Stanza = MingleExtension.build(
                        peer.peerId,
                        peer.sessionId,
                        JidUtils.parseLocalpart(peer.peerId),
                        SignalType.ANSWER_ACK,
                        "",
                        myData
                    )
                    peer.stanzaSender.sendStanza(stanza)
                } else {
                    Timber.w("Peer removed before signalling completed")
                }
            } else if (signalType == SignalType.TRANSPORT_INFO) {
                // The candidate JSON has keys mid, mline and sdp. For example
                // {"mid":"audio","mline":0,"sdp":"candidate:…"} becomes IceCandidate("audio", 0,
                // "candidate:…"). Malformed JSON loses only this one candidate.
                val peer = activeConference!!.peers[from]
                if (peer != null) {
                    try {
                        val jsonObject = JSONObject(signalSdp)
                        peer.peerConnection!!.addIceCandidate(
                            IceCandidate(
                                jsonObject.getString("mid"),
                                jsonObject.getInt("mline"),
                                jsonObject.getString("sdp")
                            )
                        )
                    } catch (jsonEx: JSONException) {
                        Timber.e("Failed to parse ICE candidate: $jsonEx")
                    }
                } else {
                    Timber.w("Peer removed before sirgnalling completed")
                }
            }
        }

    /**
     * When a cellular call goes off-hook during a conference, it posts GsmInterruptEvent. Other
     * call states, and any state outside a conference, are ignored. registerListeners registers it
     * and onDestroy removes it.
     */
    private val phoneListener = object : PhoneStateListener() {

        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && isInConference()) {
                EventBus.getDefault().post(GsmInterruptEvent())
            }
        }
    }

    /**
     * Returns the LocalBinder, through which same-process clients get this instance directly.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Order matters here. connectionListener must exist before a connection can authenticate
     * against it, buildIceServers needs the injected preferences, and registerListeners subscribes
     * this instance to EventBus and to phone state.
     */
    override fun onCreate() {
        super.onCreate()
        connectionListener = XmppConnectionListener()
        callAudioRouter = CallAudioRouter(this, this)
        buildIceServers()
        peerConnectionFactory = peerConnectionHelper!!.peerConnectionClient.factory
        registerListeners()
    }

    /**
     * Reverses registerListeners. The telephony listener is only unregistered when
     * phoneStateListening shows it was registered.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (phoneStateListening) {
            val telephonyManager: TelephonyManager = contextProvider!!.context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
            phoneStateListening = false
        }
        super.onDestroy()
    }

    /**
     * Reached from startConference, which starts this service with startForegroundService after
     * building ongoingNotification. Below API 34, the two-argument startForeground gets whatever
     * that field holds. From API 34 the phone-call service type is required, and the call is
     * skipped when there is no notification. START_NOT_STICKY keeps the system from recreating the
     * service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT < 34) {
            startForeground(1, ongoingNotification)
        } else {
            Timber.d("Robin - this is being called - in conf manager")
            val notification = ongoingNotification
            if (notification != null) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            }
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Releases everything tied to a call: notifications, foreground state, the microphone wake
     * lock, the ringtone lock, audio routing, sticky call events and the sound pool. A second call
     * finds the locks already released and the receiver already unregistered, and it tolerates
     * both.
     */
    override fun cleanup() {
        Timber.d("lock manager off")
        NotificationHelper.cancelOngoingNotification()
        NotificationHelper.cancelIncomingConferenceCall(this)

        @Suppress("DEPRECATION")
        stopForeground(true)
        // A terminated conference object is left in place. Only one that is not yet terminated is
        // dropped here.
        if (activeConference != null && !activeConference!!.isTerminated) {
            activeConference = null
        }
        val micLock = microphoneWakeLock!!
        if (micLock.held) {
            micLock.wakeLock.release(1)
            micLock.held = false
        }
        wakeLockState!!.reset()
        ringtoneHolder!!.release()
        // The lock is checked again after the ringtone is released, and the held flag ends false
        // either way.
        val releasedLock = microphoneWakeLock!!
        if (releasedLock.held) {
            releasedLock.wakeLock.release(1)
        }
        releasedLock.held = false

        // Deactivates the audio router inline. Unregistering a receiver that was never registered
        // throws IllegalArgumentException, which is caught. The wired-headset and speaker flags
        // are then cleared and Bluetooth routing is stopped.
        val audioRouter = callAudioRouter!!
        Timber.v("ALEX-BT -> callAudioRouter deactivate()")
        try {
            audioRouter.context.unregisterReceiver(audioRouter.receiver)
        } catch (e: IllegalArgumentException) {
            Timber.d("Tried to deregister a receiver that wasn't registered")
        }
        val audioManager = audioRouter.audioManager
        audioManager.isWiredHeadsetOn = false
        audioManager.isSpeakerphoneOn = false
        audioRouter.bluetoothHelper.stop()

        // Sticky events would otherwise be delivered to the next subscriber, such as a reopened
        // call screen, carrying state from the ended call.
        EventBus.getDefault().removeStickyEvent(ConferenceStateEvent::class.java)
        EventBus.getDefault().removeStickyEvent(SpeakerStateEvent::class.java)
        EventBus.getDefault().removeStickyEvent(ContactMap::class.java)

        soundPool?.release()
        soundPool = null
    }

    /**
     * Brings a joined conference into its running state. It tells this user's other devices the
     * call was answered (only when isMPopEnabled), arms the wake locks, shows the call screen if
     * hidden, builds the ongoing notification and starts the foreground service. It then loads the
     * sounds, takes audio focus, publishes participants and refreshes the notification one second
     * later.
     */
    override fun startConference() {
        try {
            // The flag read here is isMPopEnabled. When it is set, each jid from mpopService gets
            // an OTHER_DEVICE_ANSWERED status.
            val useBluetooth: Boolean = mpopService!!.isMPopEnabled()

            if (useBluetooth) {
                notifyOtherDevicesAnswered()
            }
            // held only marks the microphone lock as wanted when it is enabled. The actual acquire
            // happens after the ringtone lock is taken.
            val micLock = microphoneWakeLock!!
            if (micLock.enabled) {
                micLock.held = true
            }
            ringtoneHolder!!.acquireLock()
            val heldLock = microphoneWakeLock!!
            if (heldLock.held) {
                heldLock.wakeLock.acquire()
            }

            // The screen is launched only if it is not already visible. A service context requires
            // FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK replaces any existing task for the activity.
            if (!ConferenceCallActivity.isVisible) {
                val name = activeConference!!.name
                val startTime = activeConference!!.startTime
                val participants = activeConference!!.participants
                val isHost = activeConference!!.isHost
                Timber.i("[CONF-CALL-LOG] startOutgoingCall")
                val intent = ConferenceCallActivity.IntentLauncher.createIntentWithDetails(
                    this,
                    name,
                    startTime,
                    participants,
                    isHost
                )
                intent.flags = (
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                intent.putExtra(
                    "EXTRA_OUTGOING_MODE",
                    true
                )
                startActivity(intent)
            }

            // Must run before startForegroundService below, because onStartCommand reads
            // ongoingNotification to go foreground.
            ongoingNotification = NotificationHelper.createConferenceNotification(
                this,
                activeConference!!
            )

            NotificationHelper.cancelIncomingConferenceCall(this)
            val intent = Intent(
                SaltIMApplication.AppHelper.getInstance().applicationContext,
                ConferenceManager::class.java
            )
            SaltIMApplication.AppHelper.getInstance().applicationContext
                .startForegroundService(
                    intent
                )

            // The pool plays at most one stream at a time on the voice-call stream. load is
            // asynchronous, so a join or leave sound requested before loading finishes may not
            // play.
            soundPool = SoundPool(
                1,
                AudioManager.STREAM_VOICE_CALL,
                0
            )
            joinSoundId =
                soundPool!!.load(
                    this,
                    R.raw.join_conference_sound,
                    1
                )
            leaveSoundId =
                soundPool!!.load(
                    this,
                    R.raw.leave_conference_sound,
                    1
                )

            AudioHelper.requestAudioFocus(this)
            updateParticipants()

            // The one-second delay lets the sticky mute state and the ongoing notification be
            // posted after the steps above have settled.
            Handler().postDelayed(
                Runnable { onConferenceUpdated() },
                TimeUnit.SECONDS.toMillis(1)
            )
        } catch (e: NullPointerException) {
            // A NullPointerException anywhere above, such as from activeConference!!, lands here.
            // cleanup runs only when the conference is gone, and otherwise the exception is logged
            // nowhere and swallowed.
            if (activeConference == null) {
                Timber.i(
                    "%s Joined() failed so we're calling left() to cleanup as the active conference is null",
                    "[CONF-MGR]"
                )
                cleanup()
            }
        }
    }

    /**
     * Sends an IQ asking the focus agent to take over the given room.
     */
    override fun focusAgentTakeover(room: String) {
        // The IQ goes to the focus component of the configured XMPP host. For host example.org the
        // target is focus.example.org. sendStanza drops it without error when there is no
        // connection.
        val iq = FocusAgentTakeoverIq(room)
        iq.to = JidCreate.from("focus." + PortalConfig.getXmppHost())
        iq.setType(IQ.Type.set)
        Timber.v("################## focusAgentTakeover >>> %s", iq.toXML())
        sendStanza(iq)
    }

    /**
     * Posts the mute state and shows the ongoing conference notification.
     */
    override fun onConferenceUpdated() {
        // The mute state is posted sticky so that screens subscribing later still get it. The
        // notification uses id 1, the same id passed to startForeground.
        val eventBus = EventBus.getDefault()
        val muted = activeConference!!.isMuted
        eventBus.postSticky(ConferenceStateEvent(muted))
        val conference = activeConference
        Timber.i("[NOT-MGR] showOngoingConferenceNotification")
        Timber.i(
            "[NOTIFICATIONS] Showing ongoing conference notification. Filter level: "
                + NotificationHelper.getInterruptionFilterDescription(this)
        )
        val name = conference!!.name
        val startTime = conference.startTime
        val isMuted = conference.isMuted
        val intent: Intent?
        if (conference.isIncoming) {
            intent = ConferenceCallActivity.IntentLauncher.createReopenIntent(
                this,
                name,
                startTime,
                conference.participants,
                conference.isHost
            )
            intent.putExtra("EXTRA_OUTGOING_MODE", !conference.isIncoming)
        } else {
            intent = null
        }
        // The mute action carries MicrophoneEvent(isMuted), so it toggles. When muted, enabled is
        // true and the subscriber calls setMute(false); when unmuted, it calls setMute(true).
        NotificationHelper.notifyNotification(
            this,
            1,
            NotificationHelper.createOngoingCallNotification(
                this,
                name,
                startTime,
                isMuted,
                intent,
                EventBusReceiver.createIntent(this, TerminateEvent()),
                EventBusReceiver.createIntent(this, MicrophoneEvent(isMuted))
            )
        )
    }

    @Subscribe
    fun onEvent(event: ClearAction?) {
        // Empties the participant map of the current conference, and does nothing when there is
        // none.
        if (isInConference()) {
            activeConference!!.participants.clear()
        }
    }

    /**
     * Called if this user accepts an incoming Conference Call.
     */
    fun onConferenceAccepted() {
        // Stops ringing and re-registers listeners. AcceptEvent is only posted when the
        // phone-state listener is active, so on API 31 and later without phone-state permission
        // acceptance stops here.
        if (wakeLockState != null) {
            wakeLockState!!.isConnected = false
            ringtoneHolder?.setRinging(false)
        }
        registerListeners()
        if (phoneStateListening) {
            Timber.d("[CONF-CALL-LOG] Conference Call was accepted")
            AudioHelper.requestAudioFocus(this)
            EventBus.getDefault().post(AcceptEvent())
        }
    }

    /**
     * Called when user accepts the Invite and joins the room.
     */
    @Subscribe
    fun onEvent(event: AcceptEvent?) {
        // The start time is stamped before joining so the call log has a duration. removeCallbacks
        // runs only if join does not throw, so after a failed join the 60-second timeout still
        // fires rejectCall.
        Timber.d("onEvent ConferenceEvent.Accept")
        try {
            activeConference!!.startTime = TimeProvider().currentTime
            activeConference!!.join(true)
            handler.removeCallbacks(timeoutRunnable)
        } catch (e: SmackException) {
            Timber.e("Failed to join room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Failed to join room: %s", e)
        }
    }

    /**
     * Opens the conference call screen for the given conference.
     */
    @Subscribe
    fun onEvent(e: ShowConferenceEvent) {
        // Clears the incoming-call notification before opening the call screen for the named
        // conference.
        NotificationHelper.cancelIncomingConferenceCall(this)
        ConferenceCallActivity.IntentLauncher.startIncomingFromNotification(this, e.name)
    }

    /**
     * Called when the user is presented with the incoming CAll Screen and chooses to reject the
     * call.
     */
    @Subscribe
    fun onEvent(event: RejectCallEvent?) {
        // rejectCall declines the room and posts UserRejectedEvent, and ConferenceDelayRunnable
        // runs three seconds later.
        rejectCall()
        Handler().postDelayed(ConferenceDelayRunnable(), 3000L)
    }

    /**
     * Called when the Invite is rejected.
     */
    @Subscribe
    fun onEvent(event: UserRejectedEvent?) {
        // logCallEnded must run before activeConference is cleared, because it reads the room
        // name, times and members from it. The pending timeout is removed so it cannot reject a
        // second time.
        NotificationHelper.cancelIncomingConferenceCall(this)
        Timber.d("onEvent ConferenceEvent.Reject")
        wakeLockState!!.reset()
        ringtoneHolder!!.release()
        try {
            activeConference?.reject()
        } catch (e: SmackException) {
            Timber.e("Failed to reject room invitation: %s", e)
        }
        logCallEnded()
        activeConference = null
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Rejoins the conference shortly after the call has reconnected.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: CallStateChangedEvent) {
        // Because this subscription is sticky, registering delivers the last posted
        // CallStateChangedEvent at once. Only the exact state string "CALL_STATUS_RECONNECTED"
        // triggers a rejoin, three seconds later, and any failure of that rejoin is only logged.
        val state = event.state
        if (state == null) {
            Timber.w("onEvent.CallStateChanged -> No state to compare. Cannot continue")
            return
        }
        if (state == "CALL_STATUS_RECONNECTED") {
            Timber.i("%sStatus is CALL_STATUS_RECONNECTED", "[CONF-MGR]")
            Handler().postDelayed({ try { activeConference?.rejoin() } catch (e: Exception) { Timber.e("[CONF-MGR] rejoin failed: $e") } }, 3000L)
        }
    }

    /**
     * Called when the Call is destroyed.
     */
    @Subscribe
    fun onEvent(event: ConferenceDestroyedEvent?) {
        // Logs the call while activeConference is still set, then destroys the room. The finally
        // block cleans up every peer and empties the map even when destroy fails. Without an
        // active conference, cleanup runs instead. In both cases the media player service is
        // stopped, foreground state ends and the room list is republished.
        Timber.d("onEvent ConferenceEvent.DestroyRoom")
        NotificationHelper.cancelNotification(1, this)
        NotificationHelper.cancelIncomingConferenceCall(this)
        microphoneEnabled = false
        logCallEnded()
        if (activeConference != null) {
            val chat = activeConference!!.chat
            val peerArray = activeConference!!.peers
            Timber.i("[CONFERENCE-OBJ]Calling left() from destroyConference()")
            // Stops the conference's cleanup timer before the room is destroyed.
            activeConference!!.cleanupTimer.cleanup()

            try {
                // Both arguments are null, so the room is destroyed with no reason and no
                // alternate room.
                chat.destroy(null, null)
                Timber.d("Room has been destroyed")
            } catch (e1: SmackException.NoResponseException) {
                e1.printStackTrace()
            } catch (e1: XMPPException.XMPPErrorException) {
                e1.printStackTrace()
            } catch (e1: SmackException.NotConnectedException) {
                e1.printStackTrace()
            } finally {
                val peerIterator = peerArray.values
                    .iterator()
                while (peerIterator.hasNext()) {
                    peerIterator.next()
                        .cleanup()
                }
                peerArray.clear()
                // A request that the runtime collect garbage after the peer connections are
                // released; the runtime may ignore it.
                System.gc()
            }
            chat.removeParticipantStatusListener(activeConference!!.participantStatusListener)
        } else {
            cleanup()
        }

        stopService(
            Intent(
                this@ConferenceManager,
                MediaPlayerService::class.java
            )
        )
        @Suppress("DEPRECATION")
        stopForeground(true)
        loadRooms()
    }

    /**
     * Called when the Call is terminated.
     */
    @Subscribe
    fun onEvent(event: TerminateEvent?) {
        // Mirrors the destroy handler, but teardown of an existing conference is left to
        // terminate() instead of destroying the room here.
        Timber.d("onEvent ConferenceEvent.Terminate")
        NotificationHelper.cancelNotification(1, this)
        NotificationHelper.cancelIncomingConferenceCall(this)
        microphoneEnabled = false
        logCallEnded()
        if (activeConference != null) {
            activeConference!!.terminate()
        } else {
            Timber.i("%s" + "Calling left() from onEvent ConferenceEvent.Terminate", "[CONF-MGR]")
            cleanup()
        }
        stopService(
            Intent(
                this@ConferenceManager,
                MediaPlayerService::class.java
            )
        )
        @Suppress("DEPRECATION")
        stopForeground(true)
        loadRooms()
    }

    @Subscribe
    fun onEvent(event: JoinEvent) {
        Timber.d("onEvent ConferenceEvent.Join")
        // The event must carry a room, otherwise !! throws before joinRoom runs.
        joinRoom(event.room!!)
    }

    /**
     * Always ends in a [NullPointerException] after building the conference.
     */
    @Subscribe
    fun onEvent(event: RemoveRoomEvent) {
        Timber.d("onEvent ConferenceEvent.RemoveRoom")
        try {
            ConferenceCallInfo(
                connectionListener!!.chatManager,
                null,
                LocalUserIdentity.username,
                this
            )
            throw NullPointerException()
        } catch (e: SmackException) {
            Timber.e("Failed to destroy the room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Failed to destroy the room: %s", e)
        }
    }

    @Subscribe
    fun onEvent(speakerEvent: SpeakerEvent) {
        // One flag drives both ringtone ringing and wakeLockState.isConnected, and the accept and
        // join paths set both to false. Nothing happens when wakeLockState was not injected.
        if (wakeLockState != null) {
            val speakerOn = speakerEvent.isOn
            wakeLockState!!.isConnected = speakerOn
            ringtoneHolder?.setRinging(speakerOn)
        }
    }

    @Subscribe
    fun onEvent(microphoneEvent: MicrophoneEvent) {
        Timber.i("[CONF-CALL-LOG] setMute being called from new microphone event")
        // enabled true unmutes and false mutes. This requires an active conference, or !! throws.
        activeConference!!.setMute(!microphoneEvent.enabled)
    }

    /**
     * Invites new members to the active conference and updates the room configuration.
     */
    @Subscribe
    fun onEvent(invite: MemberList) {
        // Configures the room, records each invited contact as a described member and a
        // participant, and adds room owners not yet described. It then writes the description into
        // the room configuration, sends invitations and republishes participants.
        Timber.d("New Invite event")
        val conference = activeConference
        Timber.d("Updating Room Configuration with new members")
        val multiUserChat = conference!!.chat
        // The fillable form comes from the room's current configuration, which is read before
        // configure runs.
        val submitForm = multiUserChat.configurationForm.fillableForm
        activeConference!!.configure(multiUserChat)
        val members = invite.members
        val iterator = members.iterator()
        val descriptionMembers = activeConference!!.descriptionMembers
        while (iterator.hasNext()) {
            val contactInfo = iterator.next()
            // With isMPopEnabled, each of a contact's jids becomes its own entry. A contact with
            // jids j1 and j2 adds (name, j1) and (name, j2) and two participant entries. Otherwise
            // only contact.jid is used.
            if (activeConference!!.mpopService.isMPopEnabled()) {
                val iterator1 = contactInfo.jids.iterator()
                while (iterator1.hasNext()) {
                    val jid = iterator1.next()
                    descriptionMembers.add(Pair(contactInfo.name, jid))
                    activeConference!!.participants[jid] =
                        ContactEntry(contactInfo.name, jid)
                }
            } else {
                descriptionMembers.add(
                    Pair(
                        contactInfo.name,
                        contactInfo.jid
                    )
                )
                activeConference!!.participants[contactInfo.jid] =
                    ContactEntry(contactInfo.name, contactInfo.jid)
            }
        }
        val descriptionString = StringBuilder(
            "[CONFERENCE-OBJ] Current members:\n"
        )
        var descriptionIterator = descriptionMembers.iterator()
        while (descriptionIterator.hasNext()) {
            val current = descriptionIterator.next()
            descriptionString.append("Name: ")
                .append(current.first)
                .append(" Jid: ")
                .append(current.second)
                .append("\n")
        }
        Timber.i(
            descriptionString.toString()
        )
        // Owners already described are skipped by a case-insensitive jid match. The focus jid is
        // never added. Its own jid is named with the local username, a known contact with its
        // stored name, and anyone else with the affiliate nick.
        val occupantIterator: Iterator<Affiliate> = multiUserChat.owners
            .iterator()
        while (occupantIterator.hasNext()) {
            val occupant = occupantIterator.next()
            val occupantJid = occupant.jid.toString()
            var contains = false
            descriptionIterator = descriptionMembers.iterator()
            while (descriptionIterator.hasNext()) {
                if (descriptionIterator.next().second
                    .equals(occupantJid, ignoreCase = true)
                ) {
                    contains = true
                }
            }

            if (!contains) {
                Timber.i(
                    "SA_LOG -> desc members does not already contain: %s",
                    occupantJid
                )
            }

            if (!contains && occupantJid != ConferenceCallInfo.getFocusJid()) {
                if (occupantJid == LocalUserIdentity.jid) {
                    Timber.i("[CONF-CALL-LOG] Adding myself to the description members")
                    descriptionMembers.add(
                        Pair(
                            LocalUserIdentity.username,
                            LocalUserIdentity.jid
                        )
                    )
                } else {
                    val contact =
                        activeConference!!.contactLookup.findByJid(occupantJid)
                    if (contact != null) {
                        Timber.i("[CONF-CALL-LOG] Found contact details for jid. Using name from contact entry")
                        descriptionMembers.add(
                            Pair(
                                contact.name,
                                occupantJid
                            )
                        )
                    } else {
                        Timber.i("[CONF-CALL-LOG] Could not find contact details for jid. Using affiliate details")
                        descriptionMembers.add(
                            Pair(
                                occupant.nick.toString(),
                                occupantJid
                            )
                        )
                    }
                }
            }
        }
        // Per the multi-user chat configuration fields, whois set to anyone makes occupants' real
        // jids visible to every occupant. The room description is built by describe from the
        // collected member pairs.
        submitForm.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"))
        submitForm.setAnswer(
            "muc#roomconfig_roomdesc",
            activeConference!!.describe(descriptionMembers)
        )
        multiUserChat.sendConfigurationForm(submitForm)

        // Only NotConnectedException is caught. It ends the remaining invitations, but
        // updateParticipants still runs afterwards.
        try {
            val contactIterator = members.iterator()
            while (contactIterator.hasNext()) {
                val contact = contactIterator.next()
                if (activeConference!!.mpopService.isMPopEnabled()) {
                    val iterator1 = contact.jids.iterator()
                    while (iterator1.hasNext()) {
                        val jid = iterator1.next()
                        multiUserChat.invite(JidCreate.entityBareFrom(jid), null)
                    }
                } else {
                    multiUserChat.invite(JidCreate.entityBareFrom(contact.jid), null)
                }
                Timber.d("Invite sent to %s", contact.name)
            }
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
        }
        updateParticipants()
    }

    /**
     * Called when a participant has joined the room.
     */
    override fun joined(participant: String) {
        // Clears the removed mark for the contact whose bare jid matches, and plays the join sound
        // when the join_conference preference is on.
        Timber.v("[CALL-LOG] Participant joined the conference: %s", participant)
        val bareJid = JidUtils.parseBareJid(participant)
        val contact = activeConference!!.getContact(bareJid)
        contact?.isRemoved = false

        if (preferences!!.getBoolean("join_conference", false)) {
            soundPool?.play(
                joinSoundId,
                .5f,
                .5f,
                0,
                0,
                1f
            )
        }

        Timber.i("[CONF-CALL-LOG] calling setMicrophoneState from joined")
        // This passes !microphoneEnabled as muted, so the flag keeps its value and a
        // MicrophoneEvent re-applies the current state. For example, enabled true becomes
        // setMicrophoneState(false), then MicrophoneEvent(true), then setMute(false).
        setMicrophoneState(!microphoneEnabled)
    }

    /**
     * Called when a peer connection's status changes.
     */
    override fun onPeerConnectionStatus(isConnected: Boolean?) {
        // A null status throws here. When a connection comes up, the conference's own mute state
        // is applied again so the new connection matches it. A disconnect changes nothing.
        val connected = isConnected!!
        Timber.i("[CONF-CALL-LOG] PeerConnectionStatusUpdated. Connected?: %s", connected)
        if (connected) {
            Timber.i("[CONF-CALL-LOG] setMute and updateParticipants being called from peerConnectionStatusUpdated")
            activeConference!!.setMute(activeConference!!.isMuted)
            updateParticipants()
        }
    }

    /**
     * Called when a user is removed from the room.
     */
    override fun left(participant: String) {
        // A bare jid equal to "focus" ends the whole call through ConferenceDestroyedEvent. Any
        // other leaver has its peer, keyed by the full participant string, cleaned up and removed.
        // The leave sound plays when the leave_conference preference is on, and participants are
        // republished.
        val participantBare = JidUtils.parseBareJid(participant)
        Timber.i("%s left the room", participantBare)
        if (participantBare == "focus" && activeConference != null) {
            Timber.i("%sFocus has left the conference. Ending the call as it cannot continue", "[CONF-MGR]")
            Timber.d("[CONF-CALL-LOG] Conference Call was destroyed")
            AudioHelper.abandonAudioFocus2(this)
            EventBus.getDefault().post(ConferenceDestroyedEvent())
        } else {

            if (activeConference == null) {
                Timber.i("%sactiveConference is null so calling left() from left(participant)", "[CONF-MGR]")
                cleanup()
            } else {
                Timber.i("%sRemoving peer and notifying if sound enabled", "[CONF-MGR]")

                val peers = activeConference!!.peers

                if (peers.containsKey(participant)) {

                    val peer = peers.remove(participant)
                    peer!!.cleanup()
                }
                if (preferences!!.getBoolean("leave_conference", false)) {
                    soundPool!!.play(
                        leaveSoundId,
                        .5f,
                        .5f,
                        0,
                        0,
                        1f
                    )
                }
                updateParticipants()
            }
        }
    }

    /**
     * Updates the connection state of the participants that own the sources in a Jingle stanza.
     */
    fun updateParticipantState(
        peer: JingleStanza,
        connected: Boolean
    ) {
        val participantList: ArrayList<ContentElement>
        // Copies the contents while holding the list's lock, so the walk below works on a snapshot
        // that others synchronizing on that list cannot change mid-iteration.
        synchronized(peer.contents) {
            participantList = ArrayList(
                peer.contents
            )
        }
        // Walks each content's RTP description and its sources, and reads the owner attribute of
        // each source info. Owner "jvb" is skipped, and only owners accepted by InviteValidator
        // update that contact's connected state.
        for (component in participantList) {
            val twincodeOutbound = component.getFirstChild(RtpDescriptionElement::class.java)
            if (twincodeOutbound != null) {
                val useTurn = twincodeOutbound.getChildren(SourceElement::class.java)
                    .iterator()
                while (useTurn.hasNext()) {
                    val certificate = useTurn.next()
                    var userJid: String? = null
                    if (certificate.getFirstChild(SourceInfoElement::class.java) != null) {
                        val owner = certificate.getFirstChild(SourceInfoElement::class.java)!!
                            .getAttribute("owner")
                        if (owner != "jvb") {
                            userJid = JidUtils.parseBareJid(owner)
                            if (InviteValidator.isValidInvitee(owner)) {
                                if (isInConference()) {
                                    // Requires the conference to know a contact for this bare jid.
                                    // On disconnect, the participants map must also hold an entry
                                    // for it, since both lookups use !!.
                                    activeConference!!.getContact(userJid)!!
                                        .isConnected = connected
                                }
                                if (!connected) {
                                    Timber.d("%s is not connected, and is being removed.", userJid)
                                    if (isInConference()) {
                                        activeConference!!.participants[userJid]!!
                                            .isMember = false
                                    }
                                }
                                // Runs once per matching source, so one stanza with several
                                // sources posts several participant updates.
                                updateParticipants()
                            }
                        }
                    }
                }
            }
        }
        // Builds a debug summary such as "[N c:true, m:true], [M c:false, m:false]" from every
        // participant's nickname, connected flag and member flag.
        if (isInConference()) {
            var participants = ""
            var contactEntry: ContactEntry
            val participantActivities = activeConference!!.participants.values
                .iterator()
            while (participantActivities.hasNext()) {
                contactEntry = participantActivities.next()
                if (participants.isNotEmpty()) {
                    participants = "$participants, "
                }
                participants = StringBuilder(participants).append("[")
                    .append(contactEntry.nickname)
                    .append(" c:")
                    .append(contactEntry.isConnected)
                    .append(", m:")
                    .append(contactEntry.isMember)
                    .append("]")
                    .toString()
            }
            Timber.d("PARTICIPANTS -> %s", participants)
        }
    }

    fun isInConference(): Boolean {
        // A conference counts as active whenever one is set, including after terminate() as long
        // as cleanup has not cleared it.
        return activeConference != null
    }

    /**
     * Joins an existing room that has the same members, otherwise creates a new room.
     * activeConference is a [ConferenceCallInfo] object which is used throughout the
     * life-cycle of a Conference Call.
     *
     * @param event - includes the selected contacts
     */
    @Subscribe
    fun onEvent(event: RoomsUpdateEvent) {
        // Gets the MultiUserChatManager from the connection when it is not set yet, and gives up
        // when there is neither.
        val rooms = loadRooms()
        if (connectionListener!!.chatManager == null) {
            if (connectionListener!!.connection != null) {
                connectionListener!!.chatManager =
                    MultiUserChatManager.getInstanceFor(connectionListener!!.connection)
            }

            if (connectionListener!!.chatManager == null) {
                Timber.e("Failed to update rooms. MultiUserChatManager is null")
                return
            }
        }
        val roomIterator: Iterator<ContactInfo> = rooms.iterator()
        while (roomIterator.hasNext()) {
            val room = roomIterator.next()
            val multiUserChat =
                connectionListener!!.chatManager!!.getMultiUserChat(JidCreate.entityBareFrom(room.jid))
            // Each known room's participant jids are compared with the selection: own jid, then
            // (with isMPopEnabled) this user's other jids, then every selected member's jid.
            val existingParticipants = ConferenceCallInfo().getParticipantJids(
                connectionListener!!.chatManager,
                multiUserChat
            )
            val existingMembersList = ArrayList<Any?>()
            val seletectedMembers = ArrayList<Any?>()
            var memberIterator: Iterator<*> = existingParticipants.iterator()
            while (memberIterator.hasNext()) {
                val member = memberIterator.next() as Pair<*, *>
                existingMembersList.add(member.second)
            }

            if (mpopService!!.isMPopEnabled()) {
                seletectedMembers.add(LocalUserIdentity.jid)

                memberIterator = mpopService!!.getJids().iterator()
                while (memberIterator.hasNext()) {
                    val jid = memberIterator.next() as String
                    if (jid != LocalUserIdentity.jid) {
                        seletectedMembers.add(jid)
                    }
                }
            } else {
                seletectedMembers.add(LocalUserIdentity.jid)
            }

            memberIterator = event.members.iterator()
            while (memberIterator.hasNext()) {
                val member = memberIterator.next() as Pair<*, *>
                seletectedMembers.add(member.second)
            }

            // Comparing HashSets ignores order and duplicates. A selection of {me, b, c} matches a
            // room holding {c, me, b}, so that room is joined and no new one is created.
            if (HashSet(
                    seletectedMembers
                ) == HashSet(existingMembersList)
            ) {
                joinRoom(room)
                return
            }
        }
        val hostName: String
        try {
            if (!callStateChecker!!.isInCall()) {
                Timber.d("Created a new room")
                // The host name is the local username with its first "_at_" turned into "@", so
                // user_at_host becomes user@host. With isMPopEnabled the account jid replaces it
                // when available.
                var host = LocalUserIdentity.username ?: ""
                host = host.replaceFirst("_at_".toRegex(), "@")
                if (mpopService!!.isMPopEnabled()) {
                    host = saltAccountService!!.getAccountJid() ?: host
                }

                hostName = SaltIMApplication.AppHelper.getXmppAddress()
                val selectedContacts = event.members
                if (mpopService!!.isMPopEnabled()) {
                    for (jid in mpopService!!.getJids()) {
                        if (jid != LocalUserIdentity.jid) {
                            // Adds this user's other devices to the event's own member list, with
                            // the host as display name, so they are invited too.
                            selectedContacts.add(Pair(host, jid))
                        }
                    }
                }

                // The new conference object takes the chat manager, host, server address and
                // selected members, and startTime is stamped before join so the log has a
                // duration.
                activeConference = ConferenceCallInfo(
                    connectionListener!!.chatManager,
                    host,
                    hostName,
                    selectedContacts,
                    this
                )
                activeConference!!.startTime = TimeProvider().currentTime
                activeConference!!.join(false)
            } else {
                // Creating a conference is refused with a toast while another call is running.
                Toast.makeText(
                    this,
                    this.getString(R.string.already_on_call_create_conference),
                    Toast.LENGTH_SHORT
                )
                    .show()
                Timber.w("Can not make a conference, already on a call")
            }
        } catch (e: SmackException) {
            Timber.e("Tried to create a room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Tried to create a room: %s", e)
        }
    }

    /**
     * Posts a [TerminateEvent] for the conference call.
     */
    fun onConferenceTerminated() {
        Timber.d("[CONF-CALL-LOG] Conference Call was terminated")
        // Audio focus is abandoned first, and then TerminateEvent drives the teardown in
        // onEvent(TerminateEvent).
        AudioHelper.abandonAudioFocus2(this)
        EventBus.getDefault().post(TerminateEvent())
    }

    /**
     * Replaces the ICE servers with the STUN server, if enabled, and the given TURN server.
     */
    fun updateTurnServer(turnServer: String) {
        // Mutates the list returned by getIceServers in place, so an empty list is first rebuilt
        // and then cleared. STUN stays on port 3478 of the XMPP host, and the TURN entry uses the
        // given server string as given, for example t.example:443 becomes turn:t.example:443.
        val servers = getIceServers()!!
        servers.clear()
        if (preferences!!.isStunEnabled()) {
            servers.add(PeerConnection.IceServer("stun:" + PortalConfig.getXmppHost() + ":3478"))
        }
        servers.add(PeerConnection.IceServer("turn:$turnServer", "turn", "<turn-password>"))
    }

    /**
     * Called when an invitation to a conference room is received. When already on a call the
     * invitation is declined as busy and logged.
     */
    override fun invitationReceived(
        conn: XMPPConnection,
        room: MultiUserChat,
        inviterJid: EntityJid,
        reason: String?,
        password: String?,
        message: Message,
        invitation: MUCUser.Invite
    ) {
        // Rooms identified as group chats are ignored. When no call is running, the invitation
        // becomes the active conference with a 60-second timeout and an incoming-call
        // notification. During a call it is declined as busy and logged. The room list is
        // republished either way.
        val inviter = inviterJid.toString()
        Timber.i("Conference Invite received")

        if (KeyBackupRecipientResolver.isGroupJid(room.room.toString())) {
            return
        }

        if (!callStateChecker!!.isInCall()) {
            Timber.d("Invited to a room")

            activeConference = ConferenceCallInfo(
                connectionListener!!.chatManager,
                room,
                SaltIMApplication.AppHelper.getXmppAddress(),
                inviter,
                this
            )
            Timber.d("Returned activeConference: %s", activeConference!!.name)

            if (activeConference != null) {
                // "----" is the name used when the room's name could not be resolved, and such an
                // invitation is dropped.
                if (activeConference!!.name == "----") {
                    Timber.d("The conference name couldn't be found, it mustn't exist.")
                    activeConference = null
                } else {
                    // 60 seconds, or 60000 ms, after which timeoutRunnable rejects the call unless
                    // accept or reject removed it first.
                    val toMillis = TimeUnit.SECONDS.toMillis(60L)
                    handler.postDelayed(timeoutRunnable, toMillis)

                    // The notification is skipped when isMPopEnabled and the inviter's bare jid is
                    // one of this user's jids, so an invitation from the user's own other device
                    // does not ring.
                    if (!mpopService!!.isMPopEnabled() || !mpopService!!.getJids().contains(JidUtils.parseBareJid(inviter))) {
                        val conference = activeConference!!
                        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                            Timber.i("[NOT-MGR] notifyIncomingConferenceCall")
                            Timber.i(
                                "[NOTIFICATIONS] Creating incoming conference call notification. Filter level: "
                                    + NotificationHelper.getInterruptionFilterDescription(this)
                            )
                            val contactName = conference.name
                            Timber.i("[CONF-CALL-LOG] createIncomingConference intent")
                            val intent = ConferenceCallActivity.IntentLauncher.createStartIntent(
                                this,
                                contactName
                            )
                            intent.putExtra("EXTRA_INCOMING_CONFERENCE_MODE", true)
                            Timber.i("[CONF-CALL-LOG] createIncomingConference intent")
                            val answeredIntent = ConferenceCallActivity.IntentLauncher.createStartIntent(
                                this,
                                contactName
                            )
                            answeredIntent.putExtra("EXTRA_INCOMING_CONFERENCE_MODE", true)
                            answeredIntent.putExtra("EXTRA_ALREADY_ANSWERED", true)
                            // Id 7 is used for the incoming notification. One intent opens the
                            // incoming screen, the other marks it already answered, and the
                            // decline action posts RejectCallEvent.
                            NotificationHelper.notifyIncomingCall2(
                                this,
                                7,
                                intent,
                                answeredIntent,
                                EventBusReceiver.createIntent(this, RejectCallEvent()),
                                getString(R.string.incoming_conference_call),
                                contactName,
                                R.drawable.ic_conference_call_icon
                            )
                        }
                    }

                    if (mpopService!!.isMPopEnabled()) {
                        // trim with this predicate strips every character up to and including a
                        // space, as Java trim does. A room named after the local user is dropped
                        // here.
                        if (LocalUserIdentity.username
                            == activeConference!!.name.trim { it <= ' ' }) {
                            activeConference = null
                        }
                    }
                }
            }
        } else {
            Timber.d("%s Already in a room. Reject incoming call", "[CONF-CALL-LOG]")
            try {
                // The decline carries reason "Busy". When not connected, the outer catch skips the
                // call-log entry as well.
                connectionListener!!.chatManager!!.decline(room.room, inviterJid.asEntityBareJid(), "Busy")

                val inviteJid = JidUtils.parseBareJid(inviter)
                try {
                    // A temporary conference with no listener is built only to read the room's
                    // participant jids for the log.
                    val temp =
                        ConferenceCallInfo(
                            connectionListener!!.chatManager,
                            room,
                            LocalUserIdentity.jid,
                            inviter,
                            null
                        )
                    val contact = contactRepository?.getContact(inviteJid)
                    if (contact != null) {
                        val name: String = room.room.localpart.toString()
                        // Start and end are both the current time, giving a zero-length entry with
                        // no joined participants and isHost false.
                        callRecordRepository!!.saveConferenceCallLog(
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            contact,
                            name,
                            temp.getParticipantJids(
                                connectionListener!!.chatManager,
                                room
                            ).map { it.second },
                            HashSet(),
                            false
                        )
                        conferenceNotifier!!.refresh()
                    } else {
                        Timber.e("Failed to load contact from inviter jid: %s", inviteJid)
                    }
                } catch (ex: Exception) {
                    Timber.e("Failed to load contact from inviter jid: $inviteJid error: $ex")
                }
            } catch (ex: SmackException.NotConnectedException) {
                Timber.e("\$FILTER failed to send decline to incoming conference invite: $ex")
            }
        }
        loadRooms()
    }

    /**
     * Update our active participants and events if there are changes.
     */
    fun updateParticipants() {
        // The sticky ContactMap lets screens that subscribe later get the current participants.
        // Nothing is posted when no conference is active.
        if (isInConference()) {
            Timber.i("[CONF-CALL-LOG] updateParticipants() isInConference is true so sending user change event")
            val participantsEvent = ContactMap(activeConference!!.participants)
            EventBus.getDefault().postSticky(participantsEvent)
        } else {
            Timber.i("[CONF-CALL-LOG] updateParticipants() isInConference is false")
        }
    }

    /**
     * Loads the user's rooms and posts them as a sticky event.
     */
    private fun loadRooms(): ArrayList<ContactInfo> {
        // Fetches rooms from the repository and posts them sticky. Callers such as the
        // RoomsUpdateEvent handler also use the returned list.
        val activeRooms: ArrayList<ContactInfo> = roomRepository!!.getRooms()
        EventBus.getDefault().postSticky(MembersListEvent(activeRooms))
        return activeRooms
    }

    /**
     * Joins a room, or reopens the call screen when already in that room.
     */
    private fun joinRoom(room: ContactInfo) {
        // Stops ringing, then joins when no call is running and marks the user as host when the
        // trimmed room name equals the local username. During a call, the call screen is reopened
        // only if the same room is already active, and otherwise a toast refuses.
        try {
            if (wakeLockState != null) {
                wakeLockState!!.isConnected = false
                ringtoneHolder?.setRinging(false)
            }
            if (!callStateChecker!!.isInCall()) {

                activeConference = ConferenceCallInfo(
                    connectionListener!!.chatManager,
                    room,
                    SaltIMApplication.AppHelper.getXmppAddress(),
                    this
                )

                activeConference!!.startTime = TimeProvider().currentTime

                if (LocalUserIdentity.username
                    == activeConference!!.name.trim { it <= ' ' }) {
                    activeConference!!.isHost = true
                }
                activeConference!!.join(true)
            } else {
                if (isInConference()) {
                    if (activeConference?.chat?.room?.toString() == room.jid) {
                        val name = activeConference!!.name
                        val startTime = activeConference!!.startTime
                        val participants = activeConference!!.participants
                        val isHost = activeConference!!.isHost
                        ConferenceCallActivity.IntentLauncher.start(
                            this,
                            name,
                            startTime,
                            participants,
                            isHost
                        )
                        return
                    }
                }
                Toast.makeText(
                    this,
                    this.getString(R.string.already_on_call_join_conference),
                    Toast.LENGTH_SHORT
                )
                    .show()
                Timber.w("Can not join the conference, already on a call")
            }
        } catch (e: SmackException) {
            Timber.e("Failed to join room: %s", e)
        } catch (e: XMPPException.XMPPErrorException) {
            Timber.e("Failed to join room: %s", e)
        }
    }

    /**
     * Called when the audio route changes. The wake lock is held only while neither the wired
     * headset nor the speakerphone is on.
     */
    override fun onAudioRouteChanged() {
        // Posts a sticky SpeakerStateEvent so the screen can refresh. The microphone lock is
        // acquired only on the earpiece route, with neither wired headset nor speaker on, and
        // released otherwise, in both cases only when held marks it wanted.
        Timber.d("Audio route changed")
        val eventBus = EventBus.getDefault()
        val audioManager = callAudioRouter!!.audioManager
        Timber.v("ALEX-BT -> callAudioRouter isSpeakerOn: " + audioManager.isSpeakerphoneOn)
        audioManager.isSpeakerphoneOn
        eventBus.postSticky(SpeakerStateEvent())
        val routerAudioManager = callAudioRouter!!.audioManager
        Timber.v("ALEX-BT -> callAudioRouter isHeadsetOn")
        if (!routerAudioManager.isWiredHeadsetOn && !routerAudioManager.isSpeakerphoneOn) {
            val micLock = microphoneWakeLock!!
            if (micLock.held) {
                micLock.wakeLock.acquire()
            }
        } else {
            val micLock = microphoneWakeLock!!
            if (micLock.held) {
                micLock.wakeLock.release(1)
            }
        }
    }

    /**
     * Sends a [Stanza] over the current connection, if any.
     */
    override fun sendStanza(stanza: Stanza) {
        // Does nothing when there is no connection, and a connection that drops mid-send is only
        // logged.
        try {
            if (connectionListener != null && connectionListener!!.connection != null) {
                val connection: XMPPConnection? = connectionListener!!.connection
                connection!!.sendStanza(stanza)
            }
        } catch (ex: SmackException.NotConnectedException) {
            Timber.e("Signalling error: %s", ex)
        }
    }

    /**
     * onCreate must already have built the list, or !! throws. An empty list, for example when the
     * XMPP host was empty at creation, is rebuilt on each call until servers are added.
     */
    fun getIceServers(): LinkedList<PeerConnection.IceServer>? {
        if (iceServers!!.isEmpty()) {
            buildIceServers()
        }
        return iceServers
    }

    /**
     * Also the target of the 60-second invitation timeout. Registering first lets this instance
     * receive the UserRejectedEvent posted at the end, whose handler clears the conference and its
     * timeout.
     */
    fun rejectCall() {
        registerListeners()
        Timber.d("[CONF-CALL-LOG] Conference Call was rejected")
        if (activeConference != null) {
            try {
                activeConference!!.reject()
            } catch (e: Exception) {
                Timber.e("%s Failed to reject conference", "[CONF-MGR]")
            }
        }
        AudioHelper.abandonAudioFocus2(this)
        EventBus.getDefault().post(UserRejectedEvent())
    }

    private fun logCallEnded() {
        if (activeConference != null) {
            var name = activeConference!!.chat.room.toString()
            if (name.contains("@")) {
                name = name.split("@")[0]
            }
            // A host logs with no inviter. A guest takes the inviter's bare jid from the text
            // before "/"; when the inviter has no "/", indexOf returns -1, substring throws and
            // the catch below skips logging.
            if (activeConference!!.isHost) {
                callRecordRepository!!.saveConferenceCallLog(
                    activeConference!!.startTime,
                    TimeProvider().currentTime,
                    null,
                    name,
                    activeConference!!.descriptionMembers.map { it.second },
                    activeConference!!.participants.keys,
                    activeConference!!.isHost
                )
                sendCallLogToMpop(name, null)
            } else {
                try {
                    var inviterJid: String? = null
                    var inviter: Contact? = null
                    if (activeConference!!.inviter != null) {
                        inviterJid = activeConference!!.inviter.substring(
                            0,
                            activeConference!!.inviter.indexOf("/")
                        )
                        inviter = contactRepository?.getContact(inviterJid)
                    }

                    // Not logged when the call never started and was sent by one of this user's devices.
                    if (!(activeConference!!.startTime == 0L
                            && mpopService!!.getJids().contains(inviterJid))
                    ) {
                        callRecordRepository!!.saveConferenceCallLog(
                            activeConference!!.startTime,
                            TimeProvider().currentTime,
                            inviter,
                            name,
                            activeConference!!.descriptionMembers.map { it.second },
                            activeConference!!.participants.keys,
                            activeConference!!.isHost
                        )
                        sendCallLogToMpop(name, inviter)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Posted for every ended conference, hosted or not, so listeners can refresh.
            EventBus.getDefault().post(ParticipantsEvent())
        }
    }

    /**
     * Sends OTHER_DEVICE_ANSWERED for the conference's room localpart to every jid from
     * mpopService, so the user's other devices stop offering the call.
     */
    private fun notifyOtherDevicesAnswered() {
        val jidIterator = mpopService!!.getJids().iterator()
        while (jidIterator.hasNext()) {
            val jid = jidIterator.next()
            var name = activeConference!!.chat.room.toString()
            if (name.contains("@")) {
                name = name.split("@")[0]
            }
            mpopSender!!.sendCallStatus(
                jid, CallType.CONFERENCE_CALL, name, CallOutcome.OTHER_DEVICE_ANSWERED
            )
        }
    }

    /**
     * Starts from a fresh list and leaves it empty when the XMPP host is empty. For host h it adds
     * stun:h:3478 when STUN is enabled, and turn:h:3478 unless the turn_enabled preference is
     * false (default true).
     */
    private fun buildIceServers() {
        iceServers = LinkedList()
        val xmppHost = PortalConfig.getXmppHost()
        if (xmppHost != "") {
            if (preferences!!.isStunEnabled()) {
                iceServers?.add(PeerConnection.IceServer("stun:$xmppHost:3478"))
            }

            if (preferences!!.getBoolean("turn_enabled", true)) {
                iceServers?.add(
                    PeerConnection.IceServer(
                        "turn:$xmppHost:3478",
                        "turn",
                        "<turn-password>"
                    )
                )
            }
        }
    }

    private fun sendCallLogToMpop(roomName: String, inviter: Contact?) {
        // Only a call that actually started, with a non-zero startTime, is mirrored, and only when
        // isMPopEnabled. An empty jid list sends nothing.
        if (mpopService!!.isMPopEnabled() && activeConference!!.startTime != 0L) {
            val isHost = activeConference!!.isHost
            val startTime = activeConference!!.startTime
            val endTime = TimeProvider().currentTime
            val descriptionMembers = activeConference!!.descriptionMembers
            val participants = activeConference!!.participants.keys
            val syncjids = mpopSender!!.mpopService.getJids()
            if (!syncjids.isEmpty()) {
                Timber.i("Sending conference call log update to my mpop jids")
                // An insertion-ordered set keeps the described members' jids in order and drops
                // duplicates, such as an owner added twice.
                val participantsName: MutableSet<String> = LinkedHashSet()
                for (member in descriptionMembers) {
                    participantsName.add(member.second)
                }
                for (jid in syncjids) {
                    // Each of the user's jids gets its own chat message carrying the room name,
                    // host flag, start and end times, inviter jid, described jids and joined
                    // participant keys.
                    val message = Message(
                        JidCreate.from(jid),
                        Message.Type.chat
                    )
                    message.addExtension(
                        CallLogExtension(
                            roomName,
                            null as String?,
                            isHost,
                            Date(startTime),
                            Date(endTime),
                            true,
                            inviter?.jid,
                            participantsName,
                            participants
                        )
                    )
                    mpopSender!!.sendMessage(message)
                }
            }
        }
    }

    /**
     * Checks that a participant jid belongs to another user and not to the focus.
     */
    object InviteValidator {

        /**
         * Rejects the focus, the local user and empty localparts. With local username me@host, the
         * comparison form is me_at_host, so invitee me_at_host@server/res is rejected, while
         * bob@server/res passes.
         */
        @JvmStatic
        fun isValidInvitee(inviteeJid: String): Boolean {
            val nonMarkerJid = JidUtils.parseBareJid(inviteeJid)
            val nonMarkerInviteeName = JidUtils.parseLocalpart(nonMarkerJid)
                .lowercase(Locale.getDefault())
            val bareUserJid = (LocalUserIdentity.username ?: "").replace("@", "_at_")
                .lowercase(Locale.getDefault())
            return nonMarkerJid != "focus" && nonMarkerInviteeName != bareUserJid && nonMarkerInviteeName.isNotEmpty()
        }
    }

    /**
     * Lets same-process clients that bind to the service call this instance directly.
     */
    inner class LocalBinder : Binder() {
        val conferenceManager: ConferenceManager
            get() = this@ConferenceManager
    }

    /**
     * Registers with EventBus at most once. On API 31 and later without phone-state permission, it
     * returns before the telephony listener, leaving phoneStateListening false.
     */
    private fun registerListeners() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (Build.VERSION.SDK_INT >= 31) {
            if (!permissionChecker!!.hasPhoneStatePermission()) {
                return
            }
        }
        if (!phoneStateListening) {
            val telephonyManager: TelephonyManager = contextProvider!!.context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(
                phoneListener,
                PhoneStateListener.LISTEN_CALL_STATE
            )
            phoneStateListening = true
        }
    }

    /**
     * [XmppConnectionListener] sets [ConferenceManager] to listen for [Stanza]s which manage signaling between peers.
     */
    inner class XmppConnectionListener : AbstractConnectionListener() {

        /**
         * Both are set when the connection authenticates and set to null in connectionClosed. Room
         * operations in the outer service treat null as not connected.
         */
        var connection: XMPPConnection? = null
        var chatManager: MultiUserChatManager? = null

        /**
         * Runs on every authentication, including after a reconnect. It attaches the signaling, IQ
         * and message listeners, creates the chat manager and its invitation listener, republishes
         * rooms, and rejoins when a conference is still active.
         */
        override fun authenticated(connection: XMPPConnection, z: Boolean) {
            Timber.i("[CONF-CALL-LOG] Authenticated")
            this.connection = connection
            // Only messages carrying the signaling extension and not of error type reach
            // stanzaListener.
            connection.addSyncStanzaListener(stanzaListener, AndFilter(MingleExtension.filter, NotFilter(MessageTypeFilter.ERROR)))
            connection.registerIQRequestHandler(
                ConferenceIqHandler(this@ConferenceManager, IQ.Type.set, IQRequestHandler.Mode.sync)
            )
            connection.addSyncStanzaListener(iqStanzaListener, conferenceFilter)
            connection.addSyncStanzaListener(stanzaListenerImpl, messageFilter)
            chatManager = MultiUserChatManager.getInstanceFor(this.connection)
            if (chatManager != null) {
                chatManager!!.addInvitationListener(SaltIMApplication.AppHelper.getInstance().getConferenceManager())
            }
            loadRooms()
            // After a reconnection the connection authenticates again: the conference is rejoined.
            if (isInConference()) reconnectionSuccessful()
        }

        /**
         * Detaches the invitation and stanza listeners and forgets the connection. An empty sticky
         * room list then tells screens there are no rooms.
         */
        override fun connectionClosed() {
            Timber.i("[CONF-CALL-LOG] Disconnected")
            if (chatManager != null) {
                chatManager!!.removeInvitationListener(
                    SaltIMApplication.AppHelper.getInstance().getConferenceManager()
                )
                chatManager = null
            }
            if (connection != null) {
                connection!!.removeSyncStanzaListener(iqStanzaListener)
                connection!!.removeSyncStanzaListener(stanzaListener)
                connection!!.removeSyncStanzaListener(stanzaListenerImpl)
                connection = null
            }
            EventBus.getDefault()
                .postSticky(MembersListEvent(ArrayList()))
        }

        override fun connectionClosedOnError(e: Exception) {
            // A close caused by an error gets the same teardown as a clean close.
            connectionClosed()
        }

        /**
         * Rejoins the active room and takes audio focus again. CallStateChangedEvent with
         * RECONNECTED is posted even when the rejoin failed and was only logged.
         */
        fun reconnectionSuccessful() {
            Timber.i("[CONF-CALL-LOG] Reconnection successful")

            loadRooms()

            if (isInConference()) {
                try {
                    Timber.i("[CONF-CALL-LOG] Rejoin conference %s", activeConference!!.name)
                    activeConference!!.rejoin()
                    AudioHelper.requestAudioFocus(this@ConferenceManager)
                } catch (e: XMPPException.XMPPErrorException) {
                    Timber.e("[CONF-CALL-LOG] Failed to rejoin conference " + activeConference!!.name + " " + e)
                } catch (e: SmackException) {
                    Timber.e("[CONF-CALL-LOG] Failed to rejoin conference " + activeConference!!.name + " " + e)
                }

                EventBus.getDefault().post(
                    CallStateChangedEvent(
                        CallStatus.RECONNECTED)
                )
            }
        }
    }
}
