package callbacks

import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

/**
 * After the file permission explanation: asks for the storage permissions; once they are granted
 * the file picker opens.
 */
class StoragePermissionCallback(private val activity: AbstractConversationActivity) : () -> Unit {
    override fun invoke() {
        activity.locationPermissionLauncher.launch(activity.permissionService.galleryPermissions())
    }
}
