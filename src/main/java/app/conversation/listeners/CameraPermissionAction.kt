/*
 * Runs after the camera permission dialog closes and launches the activity's
 * locationPermissionLauncher with the camera permission, so the outcome arrives through that
 * launcher's registered callback.
 */
package app.conversation.listeners

import android.Manifest
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class CameraPermissionAction(val activity: AbstractConversationActivity) : () -> Unit {
    override operator fun invoke() {
        Timber.i("Camera dialog dismissed, requesting location permission")
        val launcher = activity.locationPermissionLauncher
        // reads the permission service before the request is launched
        activity.permissionService
        launcher.launch(arrayOf(Manifest.permission.CAMERA))
    }
}
