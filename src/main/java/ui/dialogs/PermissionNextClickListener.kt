package ui.dialogs

import android.view.View
import android.widget.Button
import com.cascade.secure.R

/**
 * Click listener for the next button in the
 * PermissionDialog.
 */
class PermissionNextClickListener(private val owner: PermissionDialog, private val button: Button) : View.OnClickListener {

    override fun onClick(p0: View?) {
        val button = button // Get button

        // Remove the permission that was just shown
        val permissions = owner.permissions // Get permissions list
        // This assumes the list is not empty, since removeAt(0) on an empty list throws
        // IndexOutOfBoundsException.
        permissions.removeAt(0) // Delete from list

        // If list empty, dismiss dialog
        if (permissions.size == 0) {
            owner.dismiss() // Dismiss dialog
        }
        // Otherwise more content to display
        else if (permissions.size > 1) {
            // Change button text
            val permButton = owner.permissionButton
            // Two or more entries remain, so the button keeps the "next" label.
            permButton.text = button.context.getString(R.string.next)
            owner.updateContent() // Update content
        }
        // Last content to display
        else if (permissions.size == 1) {
            // Change button text
            val permButton = owner.permissionButton
            // Exactly one entry remains, so the button switches to the final label.
            permButton.text = button.context.getString(R.string.got_it)
            owner.updateContent() // Update content
        }
    }
}
