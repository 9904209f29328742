/*
 * Function object that logs, then starts the activity's camera permission launcher with the
 * permissions its permission service lists for the camera.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import timber.log.Timber

class CameraPermissionRequest (
    private val activity : EditGroupActivity,
) : () -> Unit {

    override fun invoke() {
        Timber.i("Camera dialog dismissed, requesting camera permission")
        activity.cameraPermissionLauncher.launch(
            activity.permissionService.cameraPermissions(),
        )
    }

}
