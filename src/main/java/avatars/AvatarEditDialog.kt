package avatars

import android.app.Activity
import avatardialog.EditAvatarDialog

/**
 * The avatar menu of the profile and group-edit screens: with a default picture, take or choose a
 * photo; with a picture of its own, also remove it.
 */
class AvatarEditDialog(activity: Activity) : EditAvatarDialog(activity) {

    fun showDefaultAvatarMenu(takePhoto: () -> Unit, choosePhoto: () -> Unit) = show(takePhoto, choosePhoto)

    fun showAvatarMenu(takePhoto: () -> Unit, choosePhoto: () -> Unit, removePhoto: () -> Unit) =
        showWithRemoveOption(takePhoto, choosePhoto, removePhoto)
}
