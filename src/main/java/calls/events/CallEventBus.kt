package calls.events

import callstate.VideoToggledEvent
import calls.events.actions.BooleanFlag
import calls.events.actions.DismissAction
import calls.events.actions.FlagHolder
import calls.events.actions.HangupEvent
import calls.events.actions.MuteRequestEvent
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The call screen's requests to the call service, posted on the default EventBus where CallManager handles them.
 */
@Singleton
class CallEventBus @Inject constructor() {

    /** Cleared by CallManager when this device starts a call. */
    @Volatile
    var isInitiating = false

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    /** Rejects the ringing incoming call. */
    fun notifyDismissAction() = post(DismissAction())

    /** Ends the current call. */
    fun notifyHangup() = post(HangupEvent())

    /** Carries the mute state before the press; CallManager flips it (as the notification's mute action does). */
    fun notifyMuteState(muted: Boolean) = post(MuteRequestEvent(muted))

    fun notifyOnHold(onHold: Boolean) = post(BooleanFlag(onHold))

    fun notifySpeakerState(speakerOn: Boolean) = post(FlagHolder(speakerOn))

    /** Local video switched on or off. */
    fun notifyVideoActive(active: Boolean) = post(VideoToggledEvent(active))
}
