/*
 * Pulls the full broadcast channel list from the server, hands it to the broadcast parser, and
 * then stores the response ETag. The saved ETag is overwritten first, so the stored value only
 * becomes the server's tag after a parse completes without IOException.
 */
package broadcast

import android.preference.PreferenceManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import timber.log.Timber
import java.io.IOException

/**
 *  Sync broadcast channels with server.
 */
internal fun syncBroadcastChannelsCoroutine(globalState: BroadcastMessageService) {

    Timber.i("Sync'ing broadcast channels")

    val preference = PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext())

    // eTag reset ensures full sync.
    preference.edit().putString("broadcasts_etag", "").apply()

    val getBroadcastResponse = ApiUtils.apiGetChannels()

    if (getBroadcastResponse.isSuccessful) {

        val eTag = getBroadcastResponse.header("ETag")

        try {
            Timber.i("PARSE-BC -> calling parseBroadcastInfo")
            BroadcastNotifier.parseBroadcastInfo(getBroadcastResponse)
            Timber.i("PARSE-BC -> parseBroadcastInfo complete")
            if (eTag != null) {
                // The tag is saved only after parsing succeeds. A failed parse leaves the reset
                // value, so the next sync is full again.
                preference.edit().putString("broadcasts_etag", eTag)
                    .apply()
            }
        } catch (e: IOException) {
            Timber.e(e)
        }
    } else {
        // A 304 means the server reported no changes, and it is logged separately from other
        // failure codes.
        if (getBroadcastResponse.code == 304) {
            Timber.d("No broadcast changes")
        } else {
            Timber.d("Failed to get channels list. Response code: %s", getBroadcastResponse.code)
        }
    }
}
