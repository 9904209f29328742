package app.attachments

import android.app.Activity
import android.view.WindowManager
import preferences.PreferenceService

/** Per-activity settings: screenshots and screen recording stay blocked unless enabled. */
class ActivityService(private val preferenceService: PreferenceService) {

    /** Sets or clears FLAG_SECURE on the activity's window after the "screenshots_enabled" setting. */
    fun applyScreenSecurity(activity: Activity) {
        if (preferenceService.isScreenshotsEnabled) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
