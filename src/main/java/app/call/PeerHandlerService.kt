package app.call

import android.content.Context
import android.media.AudioManager
import com.fenvotor.saltim.calls.events.WakeLockHolder
import com.fenvotor.saltim.calls.model.CallStatus
import je.PeerConnectionHelper
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Answers what the screens and services ask about the calls: is a one-to-one call set up or connected, is a
 * regular phone call going on, does the current call hold the screen lock.
 */
@Singleton
class PeerHandlerService @Inject constructor(
    context: Context,
    private val wakeLockHolder: WakeLockHolder
) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** A regular (cellular) call is in progress: the audio is in call mode, which an app call never uses. */
    val isOnGsmCall: Boolean
        get() = audioManager.mode == AudioManager.MODE_IN_CALL

    /** The call is connected. */
    fun isCallActive(callInfo: PeerConnectionHelper.CallInfo?): Boolean =
        callInfo != null && callInfo.status == CallStatus.IN_PROGRESS

    /** There is a call, ringing, being set up or connected. */
    fun isOnCall(callInfo: PeerConnectionHelper.CallInfo?): Boolean =
        callInfo != null && callInfo.status != CallStatus.ENDED

    /** The call holds the proximity screen lock, which it takes once connected. */
    fun isKeepScreenOnTaken(call: PeerConnectionHelper.Call?): Boolean =
        call != null && wakeLockHolder.isHeld
}
