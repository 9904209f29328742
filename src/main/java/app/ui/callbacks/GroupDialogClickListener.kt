/*
 * Routes clicks by type. Type 0 treats the target as a GroupInfoActivity and builds the
 * burn-messages confirmation dialog. Any other type treats it as a CreateGroupActivity and opens
 * the avatar editor, the same as GroupActionClickListener does.
 */
package app.ui.callbacks

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import app.conversation.listeners.DialogClickListener
import ui.dialogs.CancelClickListener

class GroupDialogClickListener(private val target: BaseActivity,private val type: Int): View.OnClickListener {
    override fun onClick(v: View) {
        if (type == 0) {
            with(target as GroupInfoActivity) {
                val alertDialog = AlertDialog.Builder(this)
                // The title is the burn_messages string with a question mark added.
                alertDialog.setTitle(getString(R.string.burn_messages) + "?")

                alertDialog.setNegativeButton(getString(R.string.cancel), CancelClickListener())
                // DialogClickListener with type 1 receives the confirm press.
                alertDialog.setPositiveButton(getString(R.string.burn_messages), DialogClickListener(this, 1))
                val dialog = alertDialog.create()
                // The show listener must be attached before show() so that it runs when the dialog
                // first appears.
                dialog.setOnShowListener(GroupInfoColorListener(dialog, this))
                dialog.show()
            }
        } else {
            with (target as CreateGroupActivity) {
                showEditAvatarDialog(croppedImageUri != null || avatarBitmap != null)
            }
        }
    }
}
