/*
 * Function object that opens the gallery flow; AvatarEditClickListener hands it to showAvatarMenu
 * for custom-image groups.
 */
package app.editgroup

import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity

class RemoveAvatarAction (
    private val activity : EditGroupActivity,
) : () -> Unit {

      override fun invoke() {
        EditGroupActivity.launchGalleryWithPermission(activity)
      }

}
