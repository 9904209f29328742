package base

import android.content.pm.PackageManager
import com.fenvotor.saltim.ui.activities.BaseActivity as AppBaseActivity

/**
 * Base of the screens that request runtime permissions themselves: every permission result is
 * handed to onPermissionsResult, then to onPermissionsGranted when all were granted, or to
 * onPermissionsDenied otherwise.
 */
open class BaseActivity : AppBaseActivity() {

    open fun onPermissionsGranted() {
    }

    open fun onPermissionsDenied() {
    }

    open fun onPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        onPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was cancelled: nothing was granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted()
        } else {
            onPermissionsDenied()
        }
    }
}
