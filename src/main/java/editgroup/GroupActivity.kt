package editgroup

import com.fenvotor.saltim.ui.activities.BaseActivity

/**
 * Base of the group screens that save changes to a group: they hear when a save starts and ends.
 * Injected, like every BaseActivity, through the activity component's ActivityInjector.
 */
abstract class GroupActivity : BaseActivity() {

    /** A change of the group is being sent to the portal. */
    abstract fun onGroupSaveStarted()

    /** The change was saved (or failed). */
    abstract fun onGroupSaveFinished()
}
