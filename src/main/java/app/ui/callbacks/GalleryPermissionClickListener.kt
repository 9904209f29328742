/*
 * Opens the gallery from the new-broadcast screen when gallery permission is held, and otherwise
 * asks for GALLERY_STORAGE through PermissionDialog.
 */
package app.ui.callbacks

import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import ui.dialogs.PermissionDialog

class GalleryPermissionClickListener(private val activity: NewBroadcastPostActivity): View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            if (permissionService.hasGalleryPermission()) {
                launchGallery()
            } else {
                PermissionDialog.show(activity, arrayListOf("GALLERY_STORAGE"), GalleryDismissAction(activity))
            }
        }
    }
}
