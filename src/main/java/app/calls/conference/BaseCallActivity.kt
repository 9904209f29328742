package app.calls.conference

import app.ui.callbacks.CallInjector
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.ui.activities.BaseActivity

/**
 * Base of the call screens: injects a CallActivity once, through CallInjector, when its context becomes
 * available (the conference screen's own base injects it instead).
 */
abstract class BaseCallActivity : BaseActivity() {

    @JvmField
    var callInjected = false

    override fun inject() {
        if (!callInjected) {
            callInjected = true
            (component as CallInjector).inject(this as CallActivity)
        }
    }
}
