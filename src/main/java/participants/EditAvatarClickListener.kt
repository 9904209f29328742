package participants

import android.view.View
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity

/**
 * The new group's edit-avatar button: offers to take or choose another picture, or to remove it.
 */
class EditAvatarClickListener(private val activity: CreateGroupActivity, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showEditAvatarDialog(true)
    }
}
