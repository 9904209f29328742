package app.diagnostics

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import preferences.PreferenceService
import timber.log.Timber

/** Local logging and crash reporting ("submit_crashes", on by default). */
class DiagnosticsService(private val context: Context, private val preferenceService: PreferenceService) {

    /** True when the user lets the app submit crash reports. */
    val isCrashLoggingEnabled: Boolean
        get() = preferenceService.getBoolean("submit_crashes", true)

    /** Logs to logcat in a debuggable build. */
    fun initLogging() {
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable && Timber.forest().none { it is Timber.DebugTree }) {
            Timber.plant(Timber.DebugTree())
        }
    }

    /** Applies the crash-reporting choice at start. */
    fun enableDiagnosticLogs() {
        if (isCrashLoggingEnabled) {
            enableCrashReporting()
        } else if (FirebaseApp.getApps(context).isNotEmpty()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }
    }

    /** Turns Crashlytics collection on, when Firebase is set up in this process. */
    fun enableCrashReporting() {
        if (FirebaseApp.getApps(context).isEmpty()) {
            Timber.w("Firebase is not initialised: crash reporting unavailable")
            return
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        Timber.i("crash logging enabled")
    }
}
