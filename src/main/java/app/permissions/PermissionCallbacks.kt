package app.permissions

import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import helpers.CropHelper
import timber.log.Timber

/**
 * One class serves as a Task continuation (a library lambda) and as an activity result callback. For
 * activity results, action selects the handling.
 */
class PermissionCallbacks(val target: Any, val action: Int) : SuccessContinuation<Void?, Any?>, ActivityResultCallback<Any?> {
    // This was a library's Task continuation over classes no served version exposes; the library runs
    // its own, the app never builds it.
    override fun then(result: Void?): Task<Any?> = throw UnsupportedOperationException("Library lambda is not part of the app")

    override fun onActivityResult(result: Any?) {
        when (action) {
            1 -> {
                val activity = target as IManageActivity
                // The result is the grant flag; a null result throws here.
                if ((result as Boolean?)!!) {
                    activity.documentLauncher.launch(arrayOf("*/*"))
                } else {
                    CropHelper.showMessage(activity, "Permission Denied. Cannot continue...")
                }
            }
            else -> {
                val activity = target as LocationActivity
                val permissions = (result as Map<*, *>?)!!
                var permissionDenied = false
                // A single denied permission blocks the location lookup. An empty result map counts as
                // all granted.
                for (entry in permissions.entries) {
                    if (!(entry.value as Boolean)) {
                        permissionDenied = true
                        break
                    }
                }
                if (permissionDenied) {
                    Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
                } else {
                    activity.requestLocationPermission(activity.locationRequest)
                }
            }
        }
    }
}
