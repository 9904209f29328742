package app.call

import org.webrtc.VideoTrack
import preferences.PreferenceService
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The video tracks of the current one-to-one call, for the call screen to render when it is (re)opened while
 * the call runs.
 */
@Singleton
class WebRtcCallService @Inject constructor(
    private val preferenceService: PreferenceService,
    private val videoCaptureService: VideoCaptureService
) {

    @Volatile
    var localVideoTrack: VideoTrack? = null

    @Volatile
    var remoteVideoTrack: VideoTrack? = null

    /** Video is offered when the account allows it and the device has a camera. */
    fun isVideoSupported(): Boolean = preferenceService.isVideoEnabled() && videoCaptureService.hasCamera()
}
