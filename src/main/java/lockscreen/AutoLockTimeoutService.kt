package lockscreen

import preferences.PreferenceService

/**
 * The auto-lock timer: the app locks when it comes back after staying in the background longer
 * than the "auto_lock_timeout" preference (milliseconds, 0 = at once).
 */
class AutoLockTimeoutService(private val preferenceService: PreferenceService) {

    @Volatile
    private var backgroundedAt = -1L

    /** Stamps the moment the app went to the background. */
    fun onEnterBackground() {
        backgroundedAt = System.currentTimeMillis()
    }

    /** True when the app went to the background and has stayed away longer than the timeout. */
    fun isExpired(): Boolean {
        val since = backgroundedAt
        if (since == -1L) return false
        val timeout = preferenceService.prefs.getLong("auto_lock_timeout", 0L)
        return System.currentTimeMillis() - since >= timeout
    }
}
