package app.ui.callbacks

import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber

class CameraPermissionRequest(
    val activity: NewBroadcastPostActivity
) : Function0<Unit> {

    /**
     * Runs after the camera dialog is dismissed; requests only the camera permission, through the
     * activity's launcher.
     */
    override fun invoke() {
        Timber.i("Camera dialog dismissed, requesting camera permission")
        val launcher = activity.permissionLauncher
        // fails fast while the permission service is not yet injected
        activity.permissionService
        launcher.launch(arrayOf("android.permission.CAMERA"))
    }
}
