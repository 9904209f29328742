/*
 * Function object that opens the gallery flow; AvatarEditClickListener hands it to
 * showDefaultAvatarMenu for default-image groups.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

class RemoveDefaultAvatarAction (
    private val activity : EditGroupActivity,
) : () -> Unit {

      override fun invoke() {
        EditGroupActivity.launchGalleryWithPermission(activity)
      }

}
