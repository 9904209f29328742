package creategroup

import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity

/** After the gallery permission notice: asks for the gallery permissions (then opens the gallery). */
class GalleryPermissionCallback(private val activity: CreateGroupActivity) : () -> Unit {
    override fun invoke() {
        activity.requestGalleryPermissionsLauncher.launch(activity.permissionService.galleryPermissions())
    }
}
