/*
 * Builds one WebRTC audio link: the constructor creates an audio source and track from the
 * factory, a Unified Plan peer connection with the given ICE servers, and adds the track to it.
 * All offer/answer and ICE callbacks land in the one Observer, which turns them into signals sent
 * through stanzaSender, each tagged with this Peer's sessionId and addressed to peerId. The
 * ConferenceCallInfo that makes a Peer also calls setMuted and cleanup on it.
 */
package com.fenvotor.saltim.voip

import chat.helpers.JidUtils
import org.jivesoftware.smack.packet.Stanza
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import signaling.MingleExtension
import signaling.MingleExtension.SignalType
import timber.log.Timber
import java.util.UUID

/**
 * The audio link with one other participant of a conference ([peerId], its occupant address in the room). The
 * participant that receives INITIATE makes the offer; [observer] answers an offer once it is set, sends the
 * local offer or answer once set, and sends the ICE candidates (MingleExtension signals through
 * [stanzaSender]). [connectionListener] hears when the media connects or drops.
 */
class Peer(
    val peerId: String,
    val roomName: String,
    val stanzaSender: StanzaSender,
    factory: PeerConnectionFactory,
    iceServers: List<PeerConnection.IceServer>,
    private val connectionListener: ConnectionListener
) {

    interface StanzaSender {
        fun sendStanza(stanza: Stanza)
    }

    interface ConnectionListener {
        fun onPeerConnectionStatus(isConnected: Boolean?)
    }

    val sessionId: String = UUID.randomUUID().toString()

    /**
     * Declared before peerConnection on purpose: Kotlin runs property initializers in order, and
     * createPeerConnection receives this observer, so moving it below would pass null.
     */
    val observer = Observer()

    private val audioSource: AudioSource = factory.createAudioSource(MediaConstraints())

    /**
     * sessionId is a fresh random UUID, so each Peer's track id differs from every other's.
     */
    val audioTrack: AudioTrack = factory.createAudioTrack("ARDAMSa-" + sessionId, audioSource)

    /**
     * Can be null when the factory cannot create a connection; every use goes through ?., so such
     * a Peer just sends and receives nothing.
     */
    val peerConnection: PeerConnection? = factory.createPeerConnection(
        PeerConnection.RTCConfiguration(iceServers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN },
        observer
    )

    init {
        peerConnection?.addTrack(audioTrack, listOf("ARDAMS"))
    }

    /** Sends the microphone or not. */
    fun setMuted(muted: Boolean) {
        audioTrack.setEnabled(!muted)
    }

    /**
     * Disposes the connection first, then the track it carried, then the source that track draws
     * on; the Peer must not be used after this.
     */
    fun cleanup() {
        peerConnection?.dispose()
        audioTrack.dispose()
        audioSource.dispose()
    }

    private fun send(type: SignalType, sdp: String) {
        // Every signal is addressed to peerId and carries this Peer's sessionId.
        stanzaSender.sendStanza(
            MingleExtension.build(peerId, sessionId, JidUtils.parseLocalpart(peerId), type, sdp, HashMap())
        )
    }

    inner class Observer : SdpObserver, PeerConnection.Observer {

        /**
         * Holds a just-created description until its own set succeeds.
         */
        @Volatile
        private var localDescription: SessionDescription? = null

        override fun onCreateSuccess(sdp: SessionDescription) {
            localDescription = sdp
            peerConnection?.setLocalDescription(this, sdp)
        }

        override fun onSetSuccess() {
            val connection = peerConnection ?: return
            val local = localDescription
            // onSetSuccess runs after both local and remote sets; matching the pending description
            // against the connection's current local one means the local set just finished, and
            // clearing it keeps a later remote set from sending it again.
            if (local != null && connection.localDescription?.description == local.description) {
                localDescription = null
                send(if (local.type == SessionDescription.Type.OFFER) SignalType.OFFER else SignalType.ANSWER, local.description)
            } else if (connection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                connection.createAnswer(this, MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
                })
            }
        }

        override fun onCreateFailure(error: String) {
            Timber.e("[CONF-MGR] %s: creating a description failed: %s", peerId, error)
        }

        override fun onSetFailure(error: String) {
            Timber.e("[CONF-MGR] %s: setting a description failed: %s", peerId, error)
        }

        /**
         * Each gathered candidate goes out at once as its own TRANSPORT_INFO signal, a JSON object
         * with the keys mid, mline and sdp.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            val json = JSONObject()
                .put("mid", candidate.sdpMid)
                .put("mline", candidate.sdpMLineIndex)
                .put("sdp", candidate.sdp)
            send(SignalType.TRANSPORT_INFO, json.toString())
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            // Only CONNECTED reports true and only DISCONNECTED or FAILED report false; every
            // other state, COMPLETED and CLOSED included, reports nothing.
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> connectionListener.onPeerConnectionStatus(true)
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.FAILED -> connectionListener.onPeerConnectionStatus(false)
                else -> {
                }
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
