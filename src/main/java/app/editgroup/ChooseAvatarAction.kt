/*
 * Function object that starts the camera flow through launchCameraWithPermission, the same call
 * CameraAvatarAction makes.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

class ChooseAvatarAction (
    private val activity : EditGroupActivity,
) : () -> Unit {

    override fun invoke() {
        EditGroupActivity.launchCameraWithPermission(activity)
    }


}
