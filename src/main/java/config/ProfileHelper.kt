package config

import android.app.Activity
import com.cascade.secure.R

/** Applies a white-label profile's look to an activity. */
object ProfileHelper {

    /** Gives the activity the profile's theme; the default profile keeps the activity's own. */
    @JvmStatic
    fun applyProfileFor(activity: Activity, profileName: String?) {
        when (profileName) {
            "ENVESTNET" -> activity.setTheme(R.style.AppThemeNoActionBarEnvestnet)
            "WABASH" -> activity.setTheme(R.style.AppThemeNoActionBarWabash)
        }
    }
}
