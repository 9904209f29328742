package callstate

import org.webrtc.VideoTrack

/**
 * Posted (sticky) when the other party's media stream arrived, with its video track.
 */
class RemoteMediaStreamEvent(
    val videoTrack: VideoTrack
)
