package app.compose

import com.fenvotor.saltim.api.service.ApiClientProvider
import config.PortalConfig
import coroutines.MainScope
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.launch
import okhttp3.Request
import preferences.PreferenceService
import timber.log.Timber

/**
 * Reads the portal's clock when the device does not take its time from the network, and keeps
 * the difference ("pref_hawk_time_delta", server minus device in milliseconds) that the portal
 * requests' Hawk timestamps are corrected by. A difference within 30 seconds is stored as 0.
 */
class ReportLoader(private val preferenceService: PreferenceService, private val appIOScope: MainScope) {

    companion object {
        private const val TIME_DELTA_LIMIT = 30 * 1000L
    }

    /** Runs in the background; without a portal host or a Date header nothing changes. */
    fun getTimeAndAdjustDate() {
        val host = PortalConfig.portalHost ?: return
        appIOScope.launch {
            try {
                val request = Request.Builder().url("https://$host/api3/im/").head().build()
                ApiClientProvider.getClient().newCall(request).execute().use { response ->
                    val serverTime = response.headers.getDate("Date") ?: return@launch
                    val delta = serverTime.time - Date().time
                    val stored = if (abs(delta) > TIME_DELTA_LIMIT) delta else 0L
                    Timber.i("[TIME] Portal clock differs by %d ms; storing %d", delta, stored)
                    preferenceService.prefs.edit().putLong("pref_hawk_time_delta", stored).apply()
                }
            } catch (e: Exception) {
                Timber.e("[TIME] Could not read the portal's clock: $e")
            }
        }
    }
}
