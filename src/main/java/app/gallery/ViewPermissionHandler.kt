package app.gallery

import androidx.activity.result.ActivityResultCallback
import app.invites.ViewVideoFragment
import helpers.CropHelper as ScreenTracker
import timber.log.Timber

/**
 * The answer to the storage permissions asked for to open a video in another app: with all of
 * them the video opens.
 */
class ViewPermissionHandler(private val fragment: ViewVideoFragment) : ActivityResultCallback<Map<String, @JvmSuppressWildcards Boolean>> {
    override fun onActivityResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        if (result.isNotEmpty() && result.containsValue(false)) {
            Timber.w("We don't have all the required permissions to open the video. Cannot continue")
            ScreenTracker.showMessage(fragment, "Permission Denied. Cannot continue...")
        } else {
            fragment.openVideo()
        }
    }
}
