package app.ui.callbacks

import app.permissions.StoragePermissions
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber

/**
 * This is called when the user dismisses the gallery dialog and performs the appropriate action (requesting storage permissions).
 */
class GalleryDismissAction(private val activity: NewBroadcastPostActivity) : (() -> Unit) {

    override fun invoke() {
        Timber.i("Gallery dialog dismissed, requesting gallery permissions")

        val launcher = activity.storageLauncher
        // Prepared before launch, so the activity's setup is done before the permission request
        // starts.
        activity.prepareStorageRequest()
        launcher.launch(StoragePermissions.getPermissions())
    }

}
