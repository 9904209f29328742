package com.fenvotor.saltim.calls.events

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import calls.events.actions.GoBackgroundEvent
import org.greenrobot.eventbus.EventBus

/**
 * Runs a while after a call was rejected from its notification: when the app is still in the background, the
 * connection is told so (GoBackgroundEvent), as the call had woken it.
 */
class RejectRunnable : Runnable {
    override fun run() {
        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            EventBus.getDefault().post(GoBackgroundEvent())
        }
    }
}
