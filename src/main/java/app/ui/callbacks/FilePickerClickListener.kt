/*
 * Opens the file chooser from the new-broadcast screen when file permission is held, and otherwise
 * asks for the FILE_STORAGE permission.
 */
package app.ui.callbacks

import android.view.View
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import ui.dialogs.PermissionDialog

class FilePickerClickListener(private val activity: NewBroadcastPostActivity): View.OnClickListener {
    override fun onClick(v: View) {
        with(activity) {
            if (permissionService.hasFilePermissions()) {
                dataStore?.setPaused(true)
                // Request code 12 marks the chooser result for the activity.
                AttachmentUtils.openFileChooser(activity, 12)
                hideAttachmentOptions()
            } else {
                // FilePermissionRequest receives the dialog's outcome.
                PermissionDialog.show(activity, arrayListOf("FILE_STORAGE"), FilePermissionRequest(activity))
            }
        }
    }
}
