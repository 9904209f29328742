package app.ui.callbacks

import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import ui.dialogs.PermissionDialog

class GalleryPermissionClickListener(private val activity: NewBroadcastPostActivity): View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            // Without gallery permission, the dialog asks for it and GalleryDismissAction handles
            // the outcome instead of launching.
            if (getPermissionHelper().hasGalleryPermission()) {
                launchGallery()
            } else {
                PermissionDialog.show(activity, listOf("GALLERY_STORAGE"), GalleryDismissAction(activity))
            }
        }
    }
}
