package app.misc

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat

/**
 * The contacts permission of the invite forms' contact pickers; the result comes back to the
 * activity under request code 101.
 */
class ContactsPermissionHelper(val context: Context) {
    fun requestContactsPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 101
    }
}
