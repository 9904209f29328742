/*
 * Routes clicks by type. Type 0 treats the target as a GroupInfoActivity and opens the leave-group
 * dialog, but only while XMPP is connected. Any other type treats the target as a
 * CreateGroupActivity and opens the avatar editor.
 */
package app.ui.callbacks

import android.view.View
import android.widget.Toast
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.activities.BaseActivity
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity
import ui.dialogs.GroupLeaveDialog

class GroupActionClickListener(
    private val target: BaseActivity,
    private val type: Int,
): View.OnClickListener {
    override fun onClick(v: View) {
        if (type == 0) {
            with (target as GroupInfoActivity) {
                if (!SaltIMApplication.AppHelper.isXmppConnected()) {
                    Toast.makeText(applicationContext, getString(R.string.cannot_perform_while_offline), Toast.LENGTH_SHORT).show()
                } else {
                    // The last flag is true only when the repository returns no members and the
                    // group's admin flag is set. For example, 0 + 1 == 1 gives true for an admin,
                    // while 2 members give 3 and so false. The !! throws if group or admin is
                    // null.
                    GroupLeaveDialog(this, group!!, applicationContext, groupMemberRepository.getMembers(group?.jid).size + 1 == 1 && group!!.admin!!)
                }
            }
        } else {
            with(target as CreateGroupActivity) {
                // Tells the dialog whether an avatar exists, either cropped or as a bitmap.
                showEditAvatarDialog(croppedImageUri != null || avatarBitmap != null)
            }
        }
    }
}
