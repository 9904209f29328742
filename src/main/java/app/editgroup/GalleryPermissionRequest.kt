/*
 * Function object that logs, then starts the activity's gallery permission launcher with the
 * permissions its permission service lists for the gallery.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import timber.log.Timber

class GalleryPermissionRequest (
    private val activity : EditGroupActivity,
) : () -> Unit {

    override fun invoke() {
        Timber.i("Gallery dialog dismissed, requesting gallery permissions")
        activity.galleryPermissionLauncher.launch(
            activity.permissionService.galleryPermissions(),
        )
    }

}
