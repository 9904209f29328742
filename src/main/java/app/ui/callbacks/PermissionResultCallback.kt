/*
 * Receives the multi-permission result for the broadcast post screen and opens the camera only if
 * every requested permission was granted, passing the activity's EXTRA_JID extra, which may be
 * null.
 */
package app.ui.callbacks

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import timber.log.Timber

class PermissionResultCallback(
    val activity: NewBroadcastPostActivity
) : ActivityResultCallback<Map<String, Boolean>> {

    override fun onActivityResult(result: Map<String, Boolean>) {
        // validate permissions
        val allGranted = result.all { entry -> entry.value }

        // all() is true for an empty map, so an empty result also opens the camera, whereas
        // {CAMERA=false} only logs the warning.
        if(!allGranted)
            Timber.w("We don't have all the required permissions to start camera capture. Cannot continue")
        else activity.openCamera(activity.intent.extras?.getString("EXTRA_JID"))
    }
}
