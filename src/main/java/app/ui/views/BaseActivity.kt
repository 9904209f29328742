package app.ui.views

import com.fenvotor.saltim.ui.activities.BaseActivity as AppBaseActivity

/**
 * Base of the contact selectors: the connection callbacks under their selector names, and the
 * permission results of a call started from the selector.
 */
open class BaseActivity : AppBaseActivity() {

    open fun onConnected() {
    }

    open fun onDisconnected() {
    }

    open fun handleCallPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    override fun onConnectionEstablished() {
        onConnected()
    }

    override fun onConnectionLost() {
        onDisconnected()
    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        handleCallPermissionResult(requestCode, permissions, grantResults)
    }
}
