/*
 * Function object that, when invoked, starts the camera flow through
 * EditGroupActivity.launchCameraWithPermission.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

class CameraAvatarAction (
    private val activity : EditGroupActivity
) : () -> Unit {

    override fun invoke() {
        EditGroupActivity.launchCameraWithPermission(activity)
    }
}
