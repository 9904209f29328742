package app.editgroup

import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import helpers.CropHelper

/**
 * Click listener that renames the group to the trimmed name entered by the user, then closes the activity
 */
class GroupNameSaveListener(
  private val activity: EditGroupActivity,
  private val group: Group2,
) : View.OnClickListener {

  override fun onClick(v: View) {
    // Trim whitespace from name range
    val trimmed = activity.groupNameEt.text.trim()

    // A name of only whitespace trims to empty and is rejected here.
    if (trimmed.isNotEmpty()) {
      // Exact, case-sensitive match: " Team " trims to "Team" and counts as unchanged, but "team"
      // does not.
      if (!group.name.equals(trimmed.toString())) {
        activity.viewModel.updateName(group.jid, trimmed.toString())
        // The activity closes only after an actual rename; otherwise it stays open.
        activity.finish()
      }
      else {
        // Notify user they haven't changed the name
        CropHelper.showMessage(activity, R.string.havent_entered_name)
      }
    }
    else {
      // Notify user the group name cannot be empty
      CropHelper.showMessage(activity, R.string.enter_group_name)
    }
  }
}
