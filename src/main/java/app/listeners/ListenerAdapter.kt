package app.listeners

import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.WindowInsetsCompat
import com.google.android.exoplayer2.w_2
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.internal.ViewUtils
import com.google.android.material.search.SearchView
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import e5.q_2
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import app.background.u0_2
import timber.log.Timber

/**
 * One callback object for several interfaces; each callback casts [target] to the receiver it expects.
 */
class ListenerAdapter(val target: Any) : GoogleMap.OnMapClickListener, ViewUtils.OnApplyWindowInsetsListener,
    ActivityResultCallback<Any?>, q_2.a_2, h7.a_2.a_3 {

    /**
     * Each callback casts target to the type it needs, so a target of the wrong type throws
     * ClassCastException only when that callback fires.
     */
    override fun onMapClick(latLng: LatLng) {
        (target as LocationActivity).selectLocation(latLng)
    }


    override fun onApplyWindowInsets(v: View?, insets: WindowInsetsCompat?, initialPadding: ViewUtils.RelativePadding?): WindowInsetsCompat {
        return SearchView.a(target as SearchView, v, insets, initialPadding)
    }


    override fun onActivityResult(result: Any?) {
        val activity = target as AbstractConversationActivity
        // all() is true on an empty map, so an empty result still opens the gallery.
        val permissions = result as Map<String, Boolean>
        // the gallery is only opened when every requested permission was granted
        if (!permissions.all { it.value }) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
        } else {
            activity.galleryPermissionsGranted.update(true)
            activity.openGallery()
        }
    }


    override fun invoke(result: Any?) {
        val playbackInfo = target as u0_2
        (result as w_2.c_2).e0(playbackInfo.e, playbackInfo.l)
    }

    /**
     * Registers under the "clx" origin first and falls back to "crash". Only a registered handle
     * leads to the receivers being swapped in.
     */
    override fun a(provider: h7.b_2) {
        val proxy = target as k6.b_2
        val logger = cj.a_2.b
        logger.e("AnalyticsConnector now available.")
        val connector = provider.get() as h6.a_2
        val originEventLogger = m6.e_2(connector)
        val analyticsListener = k6.c_2()
        var handle = connector.e("clx", analyticsListener)
        if (handle == null) {
            // Level 3 is Log.DEBUG, so this message appears only when debug logging is enabled for
            // the tag.
            if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                Log.d(
                    "FirebaseCrashlytics",
                    "Could not register AnalyticsConnectorListener with Crashlytics origin.",
                    null
                )
            }
            handle = connector.e("crash", analyticsListener)
            if (handle != null) {
                // Reached only when "clx" failed and "crash" succeeded.
                Log.w(
                    "FirebaseCrashlytics",
                    "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.",
                    null
                )
            }
        }
        if (handle != null) {
            logger.e("Registered Firebase Analytics listener.")
            val breadcrumbReceiver = m6.d_2()
            val blockingEventLogger = m6.c_2(originEventLogger, TimeUnit.MILLISECONDS)
            // Handlers already in proxy.c are passed to the new receiver before proxy.b and
            // proxy.a are replaced. The lock on proxy stops one being added between the copy and
            // the swap.
            synchronized(proxy) {
                for (handler in proxy.c as ArrayList<n6.a_2>) {
                    breadcrumbReceiver.b(handler)
                }
                analyticsListener.b = breadcrumbReceiver
                analyticsListener.a = blockingEventLogger
                proxy.b = breadcrumbReceiver
                proxy.a = blockingEventLogger
            }
        } else {
            // Both origins returned null, so proxy keeps its previous receivers.
            logger.j("Could not register Firebase Analytics listener; a listener is already registered.", null)
        }
    }

}
