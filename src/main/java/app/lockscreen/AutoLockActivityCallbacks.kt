package app.lockscreen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import je.PeerConnectionHelper
import app.call.PeerHandlerService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallActivity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import com.fenvotor.saltim.ui.activities.LockScreenActivity
import lockscreen.AutoLockTimeoutService
import lockscreen.LockScreenPauseService
import preferences.PreferenceService
import timber.log.Timber
import java.util.Date

class AutoLockActivityCallbacks(
    private val lockScreenPauseService: LockScreenPauseService,
    private val peerConnectionHelper: PeerConnectionHelper,
    private val peerHandlerService: PeerHandlerService,
    private val preferenceService: PreferenceService,
    private val autoLockTimeoutService: AutoLockTimeoutService
) :
    Application.ActivityLifecycleCallbacks {
    private var startedCount: Int = 0
    private var configChangeActivityName: String? = null


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        if (configChangeActivityName != null && configChangeActivityName == activity.javaClass.simpleName) {
            // Ignore
            Timber.i("Ignoring activity start as it is the result of a config change")
            configChangeActivityName = null
            return
        }
        configChangeActivityName = null
        if (startedCount == 0) {
            Timber.i("[ACT-TRACK] We've foregrounded with activity: " + activity.javaClass.simpleName)

            // Foregrounded - check if we need to show the lock screen
            val enabled: Boolean = preferenceService.prefs.getBoolean("pin_enabled", false)
            if (enabled) {
                val callInfo: PeerConnectionHelper.CallInfo? = peerConnectionHelper.callInfo
                // Skip while a call is shown during an active call, and when the pin screen itself is starting
                if ((!peerHandlerService.isCallActive(callInfo) || (activity.javaClass != CallActivity::class.java && activity.javaClass != ConferenceCallActivity::class.java)) &&
                    activity.javaClass != LockScreenActivity::class.java
                ) {
                    // Check if lock screen should be shown
                    Timber.i(
                        "[ACT-TRACK] Requesting media: " + lockScreenPauseService.isPaused +
                                ", passed allowed time: " + isPauseExpired
                    )
                    val lockScreenTimedOut: Boolean =
                        lockScreenPauseService.isPaused && isPauseExpired
                    val timedOut: Boolean =
                        !lockScreenPauseService.isPaused && autoLockTimeoutService.isExpired()
                    if (lockScreenTimedOut || timedOut) {
                        // Intent which caused this activity to be launched - we'll use its data later
                        val clonedIntent: Intent? = activity.getIntent()

                        // Show lockscreen; the launching intent is handed over with it, and as its URI
                        // through preferences
                        val lockScreenIntent = Intent(
                            activity, LockScreenActivity::class.java
                        )
                        lockScreenIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (clonedIntent != null) {

                            // Store the launching intent's serialised URI in the preferences file
                            val clonedIntentUri: String = clonedIntent.toUri(0)
                            PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.getApplicationContext())
                                .edit().putString(
                                    "pref_pass_on_intent", clonedIntentUri
                                ).apply()
                            // The URI form keeps no parcelable or array extras, so the intent goes along whole
                            lockScreenIntent.putExtra("pass_on_intent", clonedIntent)
                        }

                        // Replace current activity with the lock screen
                        activity.startActivity(lockScreenIntent)
                        activity.finish()
                    }
                    Timber.i("[LOCK-PAUSE] resetting")
                    lockScreenPauseService.isPaused = false
                }
            }
        }
        Timber.i("Incrementing numStarted")
        startedCount++
    }

    val isPauseExpired: Boolean
        get() {
            val pauseStart: Long = lockScreenPauseService.lockscreenPauseStart
            if (pauseStart != -1L) {
                val currentTime: Long = Date().time
                return currentTime - pauseStart > lockScreenPauseService.allowedTimeMillis
            }
            return false
        }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        if (activity.isChangingConfigurations) {
            // Configuration change, track the name so we can ignore subsequent onStarted() events
            configChangeActivityName = activity.javaClass.simpleName
        } else {
            // Actual backgrounding
            if (--startedCount == 0) {
                // We've backgounded
                Timber.i("[ACT-TRACK] We've backgrounded")
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
