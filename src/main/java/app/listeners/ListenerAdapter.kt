package app.listeners

import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.internal.ViewUtils
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.google.android.exoplayer2.util.ListenerSet
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import timber.log.Timber

/**
 * One callback object for several interfaces; each callback casts [target] to the receiver it expects.
 */
class ListenerAdapter(val target: Any) : GoogleMap.OnMapClickListener, ViewUtils.OnApplyWindowInsetsListener,
    ActivityResultCallback<Any?>, ListenerSet.Event<Any>, Deferred.DeferredHandler<Any?> {

    /**
     * Each callback casts target to the type it needs, so a target of the wrong type throws
     * ClassCastException only when that callback fires.
     */
    override fun onMapClick(latLng: LatLng) {
        (target as LocationActivity).selectLocation(latLng)
    }


    // SearchView's toolbar inset lambda is private to Material; SearchView sets its own, the app never builds it.
    override fun onApplyWindowInsets(v: View?, insets: WindowInsetsCompat?, initialPadding: ViewUtils.RelativePadding?): WindowInsetsCompat {
        throw UnsupportedOperationException("Library lambda SearchView is not part of the app")
    }


    override fun onActivityResult(result: Any?) {
        val activity = target as AbstractConversationActivity
        // all() is true on an empty map, so an empty result still opens the gallery.
        val permissions = result as Map<String, Boolean>
        // the gallery is only opened when every requested permission was granted
        if (!permissions.all { it.value }) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
        } else {
            activity.galleryPermissionsGranted = true
            activity.openGallery()
        }
    }


    // The ExoPlayer and Crashlytics callbacks were lambdas of ExoPlayerImpl (package-private PlaybackInfo) and
    // AnalyticsDeferredProxy (private fields); those libraries run their own, the app never builds them.
    override fun invoke(result: Any) {
        throw UnsupportedOperationException("Library lambda ExoPlayerImpl is not part of the app")
    }

    override fun handle(provider: Provider<Any?>) {
        throw UnsupportedOperationException("Library lambda AnalyticsDeferredProxy is not part of the app")
    }

}
