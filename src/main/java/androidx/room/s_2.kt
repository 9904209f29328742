/*
 * Turns backup metadata headers into display values on the backup screen's view model.
 * Last-Modified and Content-Length are used only when both keys are present; otherwise the size is
 * zero and no date is set. While the backup service reports it is running, only the running flag
 * is posted. Otherwise the size, date and running state are posted when a date exists, and the
 * password flag is posted in every case.
 */
package androidx.room

import app.audio2.SecurePrefsHolder
import com.cascade.secure.R
import com.fenvotor.saltim.services.backup.BackupService
import com.fenvotor.saltim.ui.activities.backup.BackupActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class s_2(
    val kind: Int,
    val target: Any,
    val value: Any
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 was a lambda of Room's TransactionExecutor, an internal class no served version exposes;
            // Room runs its own, the app never builds it.
            0 -> throw UnsupportedOperationException("Library lambda 0 is not part of the app")
            else -> {
                val headers = target as Map<*, *>
                val backupActivity: BackupActivity = value as BackupActivity
                val dateTime: Date?
                val size: Long
                // Both values are cast directly, so Last-Modified must hold a Date and
                // Content-Length a Long, not header strings.
                if (headers.containsKey("Last-Modified") && headers.containsKey("Content-Length")) {
                    dateTime = headers["Last-Modified"] as Date
                    size = headers["Content-Length"] as Long
                } else {
                    size = 0L
                    dateTime = null
                }
                val settings = backupActivity.preferences!!
                val password = SecurePrefsHolder.getPreferences(settings.context)
                    .getString("backup_password", null)
                val hasPassword = !password.isNullOrEmpty()
                val viewModel = backupActivity.viewModel
                val running = BackupService.running
                val sizeFormat = backupActivity.getString(R.string.backup_size_format)
                val runningLiveData = viewModel.runningLiveData
                if (running) {
                    runningLiveData.postValue(true)
                } else {
                    if (dateTime != null) {
                        // The byte count is shown in millions, e.g. 2500000 becomes 2.5, placed
                        // into the backup_size_format string.
                        viewModel.sizeLiveData.postValue(
                            String.format(sizeFormat, size.toDouble() / 1000000)
                        )
                        val date = SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(dateTime)
                        val calendar = Calendar.getInstance()
                        calendar.time = dateTime
                        // Hours and minutes are zero padded, so a time of 9:05 shows as the
                        // dd/MM/yy date followed by 09:05.
                        viewModel.lastModifiedLiveData.postValue(
                            date + " " + calendar.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0') +
                                ":" + calendar.get(Calendar.MINUTE).toString().padStart(2, '0')
                        )
                        runningLiveData.postValue(false)
                    }
                    // This is posted even when the headers gave no date; the password counts as
                    // set only if the stored value is non-empty.
                    viewModel.passwordLiveData.postValue(hasPassword)
                }
            }
        }
    }
}
