package creategroup

import app.ui.callbacks.CreateGroupInjector
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity

/**
 * Base of CreateGroupActivity, in the place of the generated Hilt base: injects it once, through
 * CreateGroupInjector, when the activity context becomes available.
 */
abstract class CreateGroupBaseActivity : BaseActivity() {
    private var injected = false

    override fun inject() {
        if (!injected) {
            injected = true
            (getComponent() as CreateGroupInjector).inject(this as CreateGroupActivity)
        }
    }
}
