package participants

import android.view.View
import com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity

/**
 * The new group's avatar: a tap offers to take or choose a picture.
 */
class AvatarClickListener(private val activity: CreateGroupActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showEditAvatarDialog(false)
    }
}
