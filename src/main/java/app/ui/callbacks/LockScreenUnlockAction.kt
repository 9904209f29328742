/*
 * Wraps the lock screen's success handler as a no-argument function value for callback slots.
 */
package app.ui.callbacks

import com.fenvotor.saltim.ui.activities.LockScreenActivity

/**
 * Forwards the invocation to [LockScreenActivity.onAuthSucceeded].
 */
class LockScreenUnlockAction(private val activity: LockScreenActivity) : (() -> Unit) {

    override fun invoke() {
        activity.onAuthSucceeded()
    }
}
