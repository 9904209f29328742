/*
 * The type expected for target depends on action, and a target of the wrong type throws
 * ClassCastException at the cast. Action 2 treats target as a group id: it fetches the group,
 * parses the JSON body into Group2 and stores it with the response's ETag header. Every action
 * other than 0, 1 and 2 handles the end of passcode setup. It returns RESULT_OK, starts a restore,
 * or opens MainActivity.
 */
package app.ui.tasks

import android.app.Activity
import android.content.Intent
import com.google.android.material.search.SearchView
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.activities.PassCodeSetupActivity
import com.fenvotor.saltim.ui.main.MainActivity
import app.groupsync.GroupChatNetworkUtils
import restore.RestoreTask
import org.json.JSONException
import java.io.IOException
import timber.log.Timber

/**
 * Runs one of several small tasks on [target]; [action] selects which one.
 */
class DispatchRunnable(val target: Any, val action: Int) : Runnable {
    /**
     * Dispatch on action: 0 is not used by the app, 1 shows a SearchView, 2 fetches a group, and any other
     * value finishes passcode setup.
     */
    override fun run() {
        when (action) {
            // Kind 0 was a library lambda (a countdown signal) whose class no served version
            // exposes; the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda $action is not part of the app")
            1 -> (target as SearchView).show()
            2 -> {
                val groupId = target as String
                val response = ApiUtils.apiGetGroup(groupId)
                val body = response.body
                if (response.isSuccessful) {
                    try {
                        // string() reads the whole body. An IOException here is logged and the
                        // group is not stored.
                        val json = body!!.string()
                        Timber.v("Get group request response received: $json")
                        val group = GroupChatNetworkUtils.jsonMapper.fromJson(json, Group2::class.java)
                        // The ETag is null when the header is absent, and it is passed on
                        // unchanged.
                        val eTag = response.headers["ETag"]
                        try {
                            // A null result from fromJson throws NullPointerException, which the
                            // surrounding catches don't handle.
                            GroupChatNetworkUtils.GroupSync.persistSingleGroup(group!!, eTag)
                        } catch (e: JSONException) {
                            Timber.e(e)
                        }
                    } catch (e: IOException) {
                        Timber.e(e)
                    }
                } else {
                    Timber.e(
                        String.format(
                            "Failed to change group admins: %d: %s - %s",
                            response.code,
                            response.message,
                            body
                        )
                    )
                    // On the success path string() consumes the body, so only this branch closes
                    // it explicitly.
                    body?.close()
                }
            }
            else -> {
                val activity = target as PassCodeSetupActivity
                // Without EXTRA_INITIAL, the caller only gets RESULT_OK.
                if (!activity.intent.hasExtra("EXTRA_INITIAL")) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                    return
                }
                if (activity.pinRepository.getBoolean("backup_enabled", false)) {
                    // restore_todo defaults to true, so a missing flag counts as a pending
                    // restore. A restore is never started on an emulator.
                    if (!activity.pinConfig.isEmulator() && activity.pinRepository.getBoolean(
                            "restore_todo",
                            true
                        )
                    ) {
                        RestoreTask().execute()
                        // Returning here leaves the activity open and skips MainActivity.
                        return
                    }
                }
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }
        }
    }
}
