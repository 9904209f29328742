package app.background

import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.google.android.exoplayer2.util.ListenerSet
import timber.log.Timber

class PermissionResultCallback(val owner: Any?) : ListenerSet.Event<Any>, ActivityResultCallback<Any?> {

    // This was a lambda of ExoPlayer's player (over its package-private PlaybackInfo, which no served
    // version exposes); ExoPlayer runs its own, the app never builds it.
    override fun invoke(listener: Any) = throw UnsupportedOperationException("Library lambda is not part of the app")

    /**
     * The result is a permission-to-granted map. An empty map counts as fully granted, because
     * any() is false on it.
     */
    override fun onActivityResult(result: Any?) {
        val activity = owner as AbstractConversationActivity
        val map = result as Map<String, Boolean>
        // every requested permission has to be granted
        if (map.values.any { !it }) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
        } else {
            activity.dataStore?.setPaused(true)
            // The result comes back to this activity under request code 13.
            activity.startActivityForResult(Intent(activity, LocationActivity::class.java), 13)
        }
    }
}
