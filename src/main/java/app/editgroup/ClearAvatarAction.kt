/*
 * Function object that asks the activity's view model to clear the group image.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

class ClearAvatarAction (
    private val activity : EditGroupActivity,
) : () -> Unit {

    override fun invoke() {
        activity.viewModel.clearGroupImage()
    }

}
