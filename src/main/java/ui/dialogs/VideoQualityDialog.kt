/*
 * Lets the user pick one of four video qualities in an AlertDialog and stores the choice. The
 * constructor inflates the layout, labels four rows and registers the dialog as their click
 * listener. onClick writes the row's index, as a string, under "video_quality" in the app's
 * default shared preferences, then notifies the callback and dismisses the dialog.
 */
package ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.cascade.secure.R
import com.fenvotor.saltim.SaltIMApplication

class VideoQualityDialog(context: Context) : AlertDialog(context), View.OnClickListener {

    // Callback
    interface VideoQualityCallback {
        fun onQualityChanged()
    }

    /**
     * Must be set before any tap; otherwise onClick throws UninitializedPropertyAccessException
     * after the preference has already been written.
     */
    lateinit var callback: VideoQualityCallback

    //==============================================================================================
    // Constructors
    //==============================================================================================

    init {
        // Bind the dialog (from XML) to the view
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_video_quality, null)
        this@VideoQualityDialog.setView(layout)

        // Needs at least four names, which label the qvga, 480p, 720p and 1080p rows at indices 0
        // to 3.
        val videoQualitySettingNames = context.resources.getStringArray(R.array.video_quality_settings_names)

        val videoQualityQvgaTextView = layout.findViewById<TextView>(R.id.video_quality_qvga)
        val videoQuality480pTextView = layout.findViewById<TextView>(R.id.video_quality_480p)
        val videoQuality720pTextView = layout.findViewById<TextView>(R.id.video_quality_720p)
        val videoQuality1080pTextView = layout.findViewById<TextView>(R.id.video_quality_1080p)
        videoQualityQvgaTextView.text = videoQualitySettingNames[0]
        videoQuality480pTextView.text = videoQualitySettingNames[1]
        videoQuality720pTextView.text = videoQualitySettingNames[2]
        videoQuality1080pTextView.text = videoQualitySettingNames[3]
        videoQualityQvgaTextView.setOnClickListener(this@VideoQualityDialog)
        videoQuality480pTextView.setOnClickListener(this@VideoQualityDialog)
        videoQuality720pTextView.setOnClickListener(this@VideoQualityDialog)
        videoQuality1080pTextView.setOnClickListener(this@VideoQualityDialog)
    }

    //==============================================================================================
    // Implement View.OnClickListener
    //==============================================================================================

    override fun onClick(v: View?) {
        val quality: String
        // The stored values are the strings "0" to "3", not numbers. A null or unknown view falls
        // back to "2", the same value as the 720p row.
        when (v?.id) {
            R.id.video_quality_qvga -> {
                quality = "0"
            }
            R.id.video_quality_480p -> {
                quality = "1"
            }
            R.id.video_quality_720p -> {
                quality = "2"
            }
            R.id.video_quality_1080p -> {
                quality = "3"
            }
            else -> {
                quality = "2"
            }
        }
        // apply() commits to disk asynchronously, so the callback can run before the write is
        // persisted, though reads through the same SharedPreferences already see the new value.
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.instance.applicationContext).edit()
            .putString("video_quality", quality).apply()
        callback.onQualityChanged()
        this.dismiss()
    }
}
