package je

import android.content.Context
import app.call.VideoCaptureService
import app.call.VideoContextService
import config.PortalConfig
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack
import preferences.PreferenceService
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The WebRTC side of the calls: the one [factory] (the conference manager makes its peer connections with it
 * too), the ICE servers from the settings, and the local audio and video tracks of a one-to-one call.
 */
@Singleton
class PeerConnectionClient @Inject constructor(
    private val context: Context,
    private val preferenceService: PreferenceService,
    private val videoContextService: VideoContextService,
    private val videoCaptureService: VideoCaptureService
) {

    private var created: PeerConnectionFactory? = null

    /** Made on first use, after PeerConnectionFactory.initialize, as the library requires. */
    val factory: PeerConnectionFactory
        @Synchronized get() {
            created?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            val egl = videoContextService.eglContext
            val made = PeerConnectionFactory.builder()
                .setOptions(PeerConnectionFactory.Options())
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl))
                .createPeerConnectionFactory()
            created = made
            return made
        }

    /**
     * STUN (when enabled) and TURN (unless disabled) on the XMPP host, port 3478; a TURN server set in the
     * developer settings replaces the default one. Empty while no XMPP host is known.
     */
    fun iceServers(): List<PeerConnection.IceServer> {
        val servers = ArrayList<PeerConnection.IceServer>()
        val xmppHost = PortalConfig.getXmppHost()
        if (xmppHost.isNullOrEmpty()) return servers
        if (preferenceService.isStunEnabled()) {
            servers.add(PeerConnection.IceServer("stun:$xmppHost:3478"))
        }
        if (preferenceService.isTurnEnabled()) {
            val turn = preferenceService.getString("dev_turn_server", "").ifEmpty { "$xmppHost:3478" }
            servers.add(PeerConnection.IceServer("turn:$turn", "turn", "<turn-password>"))
        }
        return servers
    }

    /** A peer connection reporting to [observer]; relay candidates only when TURN is forced. */
    fun createPeerConnection(observer: PeerConnection.Observer): PeerConnection? {
        val configuration = PeerConnection.RTCConfiguration(iceServers())
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        if (preferenceService.getForceTurnEnabled()) {
            configuration.iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }
        return factory.createPeerConnection(configuration, observer)
    }

    /** The constraints of an offer or answer: audio always, video for a video call. */
    fun sdpConstraints(video: Boolean): MediaConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
    }

    fun createAudioTrack(): AudioTrack =
        factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(MediaConstraints()))

    /** The camera track, with the capturer the call screen starts; null when there is no camera. */
    fun createVideoTrack(): VideoTrack? {
        val source = factory.createVideoSource(false)
        if (videoCaptureService.createCapturer(source) == null) {
            source.dispose()
            return null
        }
        return factory.createVideoTrack("ARDAMSv0", source)
    }

    /** Frees the factory when the app shuts down; a later call makes a new one. */
    @Synchronized
    fun dispose() {
        Timber.d("[CALL-LOG] disposing the peer connection factory")
        created?.dispose()
        created = null
    }
}
