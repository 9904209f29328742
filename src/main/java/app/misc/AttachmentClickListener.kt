/*
 * Dispatches one click handler to one of three screens, chosen by kind: 0 picks a phone contact
 * for the SMS invite fragment, 1 shows the message info dialog, and any other value starts an
 * attachment download for a file row. The target is cast to the type its kind expects, so a
 * mismatched pair throws ClassCastException on the click.
 */
package app.misc

import app.broadcast.BroadcastMessageAdapter as AttachmentAdapter
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.provider.ContactsContract
import android.view.View
import androidx.core.content.ContextCompat
import com.fenvotor.saltim.ui.activities.MessageInfoActivity
import app.attachment.download.DownloadBroadcastAttachmentTask as DownloadAttachmentTask

@Suppress("UNCHECKED_CAST")
class AttachmentClickListener(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {

        when(kind){
            0 -> {
                val _this = target as SmsInviteFragment
                // Without READ_CONTACTS the picker is not launched, and this click only asks the
                // permission helper to request it.
                val permissionsCheck = ContextCompat.checkSelfPermission(_this.permissionHelper.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                if (permissionsCheck) {
                    val intent2 = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                    // The chosen contact comes back through the fragment's onActivityResult under
                    // request code 10010.
                    _this.startActivityForResult(intent2, 10010)
                } else {
                    _this.permissionHelper.requestContactsPermission(_this.requireActivity())
                }
            }
            1 -> {
                val _this = target as MessageInfoActivity
                // When dialogBuilder is null the click does nothing.
                _this.dialogBuilder?.show()
            }
            else -> {
                val _this = target as AttachmentAdapter.FileViewHolder
                val mPlayer =
                    DownloadAttachmentTask(
                        _this.fileService,
                        _this.attachment,
                        _this.itemView.context
                    ).apply { execute() }
                // Keep the running download so it can be found by attachment id
                AttachmentAdapter.downloadTasks.put(_this.attachment.id.toInt(), mPlayer)
                // Shows progress and hides download, so the download button is not
                // offered while this task runs.
                _this.downloadProgress.visibility = View.VISIBLE
                _this.downloadButton.visibility = View.GONE
            }
        }




    }

}
