package app.editgroup

import android.view.View
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

/**
 * Listener for avatar with edit icon clicks, which shows the avatar edit menu.
 * The option to clear the avatar is only offered when the group has a custom image.
 */
class AvatarEditClickListener(
  private val activity: EditGroupActivity,
  private val group: Group2?,
) : View.OnClickListener {

  override fun onClick(v: View) {
    // group must be non-null here; a null group throws NullPointerException on click.
    if (group!!.isDefaultImage) {
      activity.editAvatarDialog.showDefaultAvatarMenu(ChooseAvatarAction(activity), RemoveDefaultAvatarAction(activity))
    }
    else {
      // A custom image adds a third option that clears it.
      activity.editAvatarDialog.showAvatarMenu(CameraAvatarAction(activity), RemoveAvatarAction(activity), ClearAvatarAction(activity))
    }
  }
}
