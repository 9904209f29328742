package creategroup

import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.creategroup.viewmodel.CreateGroupActivityViewModel

/**
 * The tick of the new-group screen: creates the group with the name entered, the members chosen
 * and the picture cropped (if any); the screen closes once the portal made the group.
 */
class DoneClickListener(private val activity: com.fenvotor.saltim.ui.creategroup.activity.CreateGroupActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val name = activity.groupName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(activity, R.string.enter_group_name, Toast.LENGTH_SHORT).show()
            return
        }
        v.isEnabled = false
        val members = SaltIMApplication.instance.newGroupMemberJids ?: arrayListOf()
        val viewModel = ViewModelProvider(activity)[CreateGroupActivityViewModel::class.java]
        viewModel.createGroup(name, members, activity.avatarBitmap, activity.croppedImageUri) { created ->
            v.isEnabled = true
            if (created) activity.finish() else Toast.makeText(activity, R.string.group_not_created, Toast.LENGTH_SHORT).show()
        }
    }
}
