package app.permissions

import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.fenvotor.saltim.imanage.ui.view.activity.IManageActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import continuations.ContinueTask
import helpers.CropHelper
import timber.log.Timber

/**
 * One class serves as a Task continuation over a TaskPair and as an activity result callback. For
 * activity results, action selects the handling.
 */
class PermissionCallbacks(val target: Any, val action: Int) : SuccessContinuation<Void?, Any?>, ActivityResultCallback<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun then(result: Void?): Task<Any?> {
        val taskPair = target as TaskPair
        val task = taskPair.first.task()
        val task2 = taskPair.second.task()
        // This waits until both tasks finish, whether they succeed or fail, then runs ContinueTask
        // with both on the pair's executor.
        return Tasks.whenAllComplete(task, task2).continueWithTask(taskPair.executor, ContinueTask(taskPair, task, task2)) as Task<Any?>
    }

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
                // A single denied permission blocks the gallery. An empty result map counts as all
                // granted.
                for (entry in permissions.entries) {
                    if (!(entry.value as Boolean)) {
                        permissionDenied = true
                        break
                    }
                }
                if (permissionDenied) {
                    Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
                } else {
                    activity.openGallery(activity.galleryLauncher)
                }
            }
        }
    }
}
