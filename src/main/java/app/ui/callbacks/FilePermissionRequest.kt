/*
 * After the file dialog is dismissed, launches the activity's storage permission request with the
 * permissions that fit the running Android version. The grant result goes to whatever callback
 * storageLauncher was registered with.
 */
package app.ui.callbacks

import android.Manifest
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber

class FilePermissionRequest(
    val activity: NewBroadcastPostActivity
) : Function0<Unit> {

    override fun invoke() {
        Timber.i("File dialog dismissed, requesting file storage permissions")
        val launcher = activity.storageLauncher
        // fails fast while the permission service is not yet injected
        activity.permissionService
        // API level 33+ uses the granular media permissions
        val fileLabels = if (SDK_INT < VERSION_CODES.TIRAMISU) {
            // Example: on API 32 this asks for the two external storage permissions, while on API
            // 34 the else branch asks for audio, image and video read access.
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else arrayOf(
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        )

        launcher.launch(fileLabels)
    }
}
