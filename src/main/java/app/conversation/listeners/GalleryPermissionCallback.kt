/*
 * Handles the result of a multi-permission request for opening the gallery. If any permission was
 * denied, it logs a warning and stops. Otherwise it pauses the data store and calls the activity's
 * audio-record-stopped handler.
 */
package app.conversation.listeners

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class GalleryPermissionCallback(val activity: AbstractConversationActivity) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        var trumped = false
        // if any permission has been denied
        if (result.isNotEmpty()) {
            // check each individually
            for (permission in result) {
                if (!permission.value) {
                    trumped = true
                    break
                }
            }
        }
        // An empty result map has no denials, so it takes the success branch.
        if (trumped) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
        } else {
            // When dataStore is null, only onAudioRecordStopped runs.
            activity.dataStore?.setPaused(true)
            activity.onAudioRecordStopped()
        }
    }
}
