/*
 * Routes clicks for four screens by kind: 0 picks an email contact for the email invite fragment,
 * 1 opens the location picker in a conversation, 2 dismisses a dialog, and any other value opens
 * the device list from settings. Each target must implement View.OnCreateContextMenuListener and
 * be of the type its kind casts to.
 */
package app.misc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.view.View
import androidx.core.content.ContextCompat
import callbacks.LocationPermissionCallback
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity as ConversationActivity
import com.fenvotor.saltim.ui.activities.LocationActivity
import ui.dialogs.BurnOptionsDialog as NoticeDialog
import ui.dialogs.PermissionDialog
import app.invites.SettingsFragment

@Suppress("UNCHECKED_CAST")
class MultiClickListener(val target: View.OnCreateContextMenuListener, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {

        when(kind){
            0 -> {
                val _this = target as EmailInviteFragment
                val permissionsCheck = ContextCompat.checkSelfPermission(_this.permissionHelper.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                if (permissionsCheck) {
                    val intent2 = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI)
                    // The picker is only started while the fragment is attached, and the chosen
                    // email returns under request code 10009.
                    if (_this.activity != null) {
                        _this.startActivityForResult(intent2, 10009)
                    }
                } else {
                    _this.permissionHelper.requestContactsPermission(_this.requireActivity())
                }
            }
            1 -> {
                val _this = target as ConversationActivity
                val isPermissionAcceptedLoc = ContextCompat.checkSelfPermission(_this.permissionService.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (!isPermissionAcceptedLoc) {
                    // Without fine location, LocationPermissionCallback handles the dialog's
                    // outcome and this click does not start LocationActivity.
                    PermissionDialog.show(_this, arrayListOf("LOCATION"), LocationPermissionCallback(_this))
                } else {
                    _this.dataStore?.setPaused(true)
                    val int = Intent(_this,LocationActivity::class.java)
                    // The location result comes back to the activity's onActivityResult under
                    // request code 13, after dataStore was paused.
                    _this.startActivityForResult(int,13)
                }
            }
            2 -> {
                val _this = target as NoticeDialog
                _this.dismiss()
            }
            else -> {
                val _this = target as SettingsFragment
                _this.settingsClickListener.openDevices()
            }
        }



    }

}
