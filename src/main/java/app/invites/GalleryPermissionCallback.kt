/*
 * Handles the result of a multiple-permission request: if any permission was refused it logs a
 * warning and shows a denial message, otherwise it opens the fragment's gallery.
 */
package app.invites

import helpers.CropHelper as ScreenTracker
import androidx.activity.result.ActivityResultCallback
import timber.log.Timber

class GalleryPermissionCallback(private val fragment: DocumentFragment) :
    ActivityResultCallback<Map<String, Boolean>> {

    override fun onActivityResult(map: Map<String, Boolean>) {
        @Suppress("LiftReturnOrAssignment")
        if (map.containsValue(false)) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
            ScreenTracker.showMessage(fragment, "Permission Denied. Cannot continue...")

        } else {
            fragment.openGallery()
        }
    }
}
