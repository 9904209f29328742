/*
 * Dispatches clicks by action code to three screens, casting host to the screen each code serves.
 * Code 0 ends an audio recording in a conversation and switches the recording bar into preview
 * mode. Code 1 returns the chosen location from the location picker, or explains why none can be
 * returned yet. Any other code starts backup password entry for restoration when the network is
 * reachable.
 */
package app.conversation.listeners

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.audio2.AudioHelper
import util.ListUtils
import app.ui.callbacks.LocationPermissionRequest as LocationPermissionCallback
import com.cascade.secure.R
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import com.fenvotor.saltim.receivers.ConnectionReceiver
import com.fenvotor.saltim.ui.activities.LocationActivity
import com.fenvotor.saltim.ui.activities.backup.EnterBackupPasswordActivity
import com.fenvotor.saltim.ui.activities.backup.RestoreBackupActivity
import ui.dialogs.PermissionDialog

class MultiActionClickListener(val host: AppCompatActivity, val action: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // The .value casts assume each of these views has the stated layout type; a
                // different type throws at click time.
                val activity = host as AbstractConversationActivity
                // Recording stops first. The rest of the block hides the finish control, shows the
                // preview layout and the extended bar background, stops the dot's animation, dims
                // the timer text and cancels the countdown if one exists.
                AudioHelper.stopRecording(activity)
                activity.audioPreviewPlayer.playing = false
                val finishAudioRecord = activity.finishAudioRecord.value as LinearLayout
                finishAudioRecord.visibility = View.INVISIBLE
                val audioPreviewLayout = activity.audioPreviewLayout.value as FrameLayout
                audioPreviewLayout.visibility = View.VISIBLE
                val recordBar = activity.recordBar.value as ConstraintLayout
                recordBar.background = AppCompatResources.getDrawable(activity, R.drawable.bg_recording_bar_extended)
                val recordingDot = activity.recordingDot.value as ImageView
                recordingDot.clearAnimation()
                val recordingTimer: TextView = activity.recordingTimer
                recordingTimer.setTextColor(ContextCompat.getColor(activity, R.color.mainText60))
                val countDownTimer = activity.recordingCountdownTimer
                countDownTimer?.cancel()
                // runOnUiThread runs showRecordingPreview at once on the main thread and queues it
                // from any other thread.
                activity.runOnUiThread { activity.showRecordingPreview() }
            }
            1 -> {
                val activity = host as LocationActivity
                val loc = activity.selectedLocation
                if (loc != null) {
                    // A selected location is sent back under the RESULT_URL extra as a maps query
                    // URL, with latitude and longitude joined by a comma, and the picker then
                    // closes with RESULT_OK.
                    val url = "https://www.google.com/maps?q=" + loc.latitude + ',' + loc.longitude;

                    Intent().apply {
                        putExtra("RESULT_URL", url)
                        activity.setResult(Activity.RESULT_OK, this)
                        activity.finish();
                    }
                } else {
                    val isGranted = ContextCompat.checkSelfPermission(
                        activity.permissionService.context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    if (isGranted) {
                        // permission is there but no location has been found yet
                        Toast.makeText(activity.applicationContext, activity.getString(R.string.no_location), Toast.LENGTH_SHORT).show()
                        // After the toast, requestLocationPermission is called again with the
                        // activity's locationRequest.
                        activity.requestLocationPermission(activity.locationRequest)
                    } else {
                        // Without fine location permission, the permission dialog is shown and
                        // LocationPermissionCallback handles what follows.
                        PermissionDialog.show(activity,
                            ListUtils.asArrayList("LOCATION"), LocationPermissionCallback(activity))
                    }
                }
            }
            else -> {
                val activity = host as RestoreBackupActivity
                // With no connection, only a toast is shown and the screen stays put. Otherwise
                // EnterBackupPasswordActivity starts, and its result comes back to
                // RestoreBackupActivity tagged with request code 758.
                if (ConnectionReceiver.NetworkChecker.isConnected(activity)) {
                    val i = Intent(activity, EnterBackupPasswordActivity::class.java)
                    activity.startActivityForResult(i, 758)
                } else {
                    Toast.makeText(
                        activity,
                        R.string.no_server_connection,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
