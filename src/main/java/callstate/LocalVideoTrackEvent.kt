package callstate

import org.webrtc.VideoTrack

/**
 * Posted (sticky) when the local video track was created.
 */
class LocalVideoTrackEvent(
    val videoTrack: VideoTrack
)
