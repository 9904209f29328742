package conference

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import calls.events.actions.GoBackgroundEvent
import org.greenrobot.eventbus.EventBus

/**
 * Runs a while after an incoming conference was declined: when no screen of the app is showing, the connection
 * is told the app is in the background again (GoBackgroundEvent).
 */
class ConferenceDelayRunnable : Runnable {
    override fun run() {
        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            EventBus.getDefault().post(GoBackgroundEvent())
        }
    }
}
