package app.ui.callbacks

import android.content.Intent
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.ui.activities.LockScreenActivity
import com.fenvotor.saltim.ui.main.MainActivity
import timber.log.Timber
import java.net.URISyntaxException

/**
 * Handles the auth passing success scenario in [LockScreenActivity].
 * It starts the stored pending intent if there is one, otherwise the main activity, and then
 * finishes the lockscreen activity.
 */
class LockScreenAuthRunnable(private val activity: LockScreenActivity) : Runnable {

    override fun run() {
        // The launching intent the lock screen was started with comes first, whole; else its stored
        // URI. A stored URI that fails to parse is logged and treated as absent, so the main
        // activity starts instead.
        val passIntent = activity.intent.getParcelableExtra<Intent>("pass_on_intent")?.apply { action = null }
            ?: SettingsStore.getSecureString("pref_pass_on_intent", null)?.let {
            try {
                Intent.parseUri(it, 0).apply {
                    // The stored action is dropped; the rest of the intent, such as its component,
                    // is used as parsed.
                    action = null
                }
            } catch (ex: URISyntaxException) {
                Timber.e(ex)
                null
            }
        }

        if (passIntent == null) {
            Timber.i("[LOCK-SCREEN] handleSuccessfulAuth() - passIntent is null. Starting main activity")
            Intent(activity, MainActivity::class.java).apply {
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(this)
            }
        } else {
            // Cleared before launching so the same stored intent is not started again on a later
            // unlock.
            SettingsStore.setString("pref_pass_on_intent", null)
            Timber.i("[LOCK-SCREEN] handleSuccessfulAuth() - passIntent is not null. Starting: ${passIntent.component}")
            activity.startActivity(passIntent)
        }

        Timber.i("[LOCK-SCREEN] handleSuccessfulAuth() - finishing")

        // Reached in both branches, so the lock screen always closes after a successful auth.
        activity.finish()
    }
}
