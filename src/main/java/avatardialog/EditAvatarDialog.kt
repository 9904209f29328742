package avatardialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R

/**
 * The avatar menu: take a photo, choose one from the gallery, and (when there is a picture) remove
 * it. Each choice calls its callback.
 */
open class EditAvatarDialog(private val activity: Activity) {

    fun show(takePhotoCallback: () -> Unit, choosePhotoCallback: () -> Unit) =
        showOptions(listOf(R.string.take_photo to takePhotoCallback, R.string.choose_photo to choosePhotoCallback))

    fun showWithRemoveOption(takePhotoCallback: () -> Unit, choosePhotoCallback: () -> Unit, removePhotoCallback: () -> Unit) =
        showOptions(listOf(
            R.string.take_photo to takePhotoCallback,
            R.string.choose_photo to choosePhotoCallback,
            R.string.remove_photo to removePhotoCallback
        ))

    private fun showOptions(options: List<Pair<Int, () -> Unit>>) {
        AlertDialog.Builder(activity)
            .setItems(options.map { activity.getString(it.first) }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                options[which].second()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
