package creategroup

import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity

/** After the camera permission notice: asks for the camera permissions (then opens the camera). */
class CameraPermissionCallback(private val activity: CreateGroupActivity) : () -> Unit {
    override fun invoke() {
        activity.requestPermissionsLauncher.launch(activity.permissionService.cameraPermissions())
    }
}
