package authflow

import android.content.Intent
import com.fenvotor.saltim.api.ApiAsyncTaskListener
import com.fenvotor.saltim.auth.SaltAuthenticatorActivity
import com.fenvotor.saltim.ui.activities.LauncherActivity
import timber.log.Timber

/**
 * Leaves the sign-in screen once the first hello after verification has succeeded: the launcher
 * takes the signed-in user on (PIN setup, restore or the main screen).
 */
class HelloSuccessListener(private val activity: SaltAuthenticatorActivity) : ApiAsyncTaskListener {
    override fun onComplete(result: Any?) {
        Timber.i("[SIGN-IN] Hello succeeded. Leaving the sign-in screen")
        activity.startActivity(Intent(activity, LauncherActivity::class.java))
        activity.finish()
    }
}
