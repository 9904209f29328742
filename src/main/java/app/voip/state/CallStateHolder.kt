package app.voip.state

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The state of the current one-to-one call that the call screen and the call services share. The callers keep
 * each flag under the name they were given: isVideoEnabled holds the microphone mute (CallActivity.isMuted),
 * isRinging the speaker (CallActivity.isSpeakerOn), isMuted the hold state, isScreenSharing the local video,
 * isRecording the remote video and isConnected whether the remote media arrived (the conference manager uses
 * isConnected for its speaker). startTime is when the call was answered (0 before), duration a time stamp the
 * call manager takes when a regular call interrupts the set-up.
 */
@Singleton
class CallStateHolder @Inject constructor() {

    @Volatile var isConnected = false
    @Volatile var isMuted = false
    @Volatile var isRecording = false
    @Volatile var isRinging = false
    @Volatile var isScreenSharing = false
    @Volatile var isVideoEnabled = false
    @Volatile var startTime = 0L
    @Volatile var duration = 0L

    /** Clears everything for the next call. */
    fun reset() {
        isConnected = false
        isMuted = false
        isRecording = false
        isRinging = false
        isScreenSharing = false
        isVideoEnabled = false
        startTime = 0L
        duration = 0L
    }
}
