/*
 * Same permission check as GalleryPermissionCallback, but a full grant calls retryGallery on the
 * fragment instead of openGallery.
 */
package app.invites

import helpers.CropHelper as ScreenTracker
import androidx.activity.result.ActivityResultCallback
import timber.log.Timber

class GalleryPermissionRetryCallback(private val fragment: DocumentFragment) :
    ActivityResultCallback<Map<String, Boolean>> {

    override fun onActivityResult(map: Map<String, Boolean>) {
        @Suppress("LiftReturnOrAssignment")
        if (map.containsValue(false)) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
            ScreenTracker.showMessage(fragment, "Permission Denied. Cannot continue...")

        } else {
            fragment.retryGallery()
        }
    }
}
