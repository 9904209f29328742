/*
 * Exports the stored image attachment off the main thread and then, back on the main thread,
 * offers the result to other apps. doInBackground copies an optional share flag from its first
 * argument into shareMode, and the exporter returns the Uri of the exported image. onPostExecute
 * builds an ACTION_SEND chooser when shareMode is set, or an ACTION_VIEW chooser otherwise, and
 * grants the receiving app read access to that Uri. If the storage write permission is missing, it
 * requests the permission instead of opening anything.
 */
package app.attachment.download

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Attachment
import app.audio2.AttachmentNames
import permissions.PermissionService

class ExportImageTask(
        activity: FragmentActivity,
        private val database: Attachment,
        private val permissionHelper: PermissionService,
        private val exporter: AttachmentNames
) : AsyncTask<Boolean?, Void, Uri>() {
    /**
     * Kept as a plain Activity so that onPostExecute can call getString, startActivity and show a
     * Toast.
     */
    val activity: Activity = activity
    var shareMode: Boolean = false

    protected override fun doInBackground(vararg passing: Boolean?): Uri {
        Thread.currentThread().name = "Salt-AT-ExportImage"
        val appContext: Context = SaltIMApplication.AppHelper.getInstance().applicationContext
        // A null first argument leaves shareMode unchanged, which is false unless it was set
        // before execute.
        passing[0]?.let { shareMode = it }

        return exporter.exportAttachment(appContext, database, AttachmentNames.AttachmentType.IMAGE)
    }

    override fun onPostExecute(result: Uri) {
        val imageUri: Uri = result

        // Write access to external storage is only checked below Android 13
        val hasWriteStoragePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                    permissionHelper.context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (hasWriteStoragePermission) {
            if (shareMode) {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpg"
                    putExtra(Intent.EXTRA_STREAM, imageUri)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // A chooser is shown on every run; if no activity resolves it, a short
                // no_application toast appears instead.
                val shareIntent: Intent? = Intent.createChooser(sendIntent, activity.getString(R.string.share))
                shareIntent?.let {
                    if (it.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(it)
                    } else {
                        Toast.makeText(activity, R.string.no_application, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                val openIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(imageUri, "image/jpeg")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                val exportIntent: Intent? = Intent.createChooser(openIntent, activity.getString(R.string.export))
                exportIntent?.let {
                    if (it.resolveActivity(activity.packageManager) != null) {
                        activity.startActivity(it)
                    } else {
                        Toast.makeText(activity, R.string.no_application, Toast.LENGTH_SHORT).show()
                    }
                }
            }

        } else {
            // The export has already finished by this point; without the permission nothing is
            // shared or opened, and this task does not retry after the grant.
            permissionHelper.requestFilePermissions(activity)
        }
    }

}
