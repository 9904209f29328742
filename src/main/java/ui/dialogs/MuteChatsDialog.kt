/*
 * Offers four mute choices in an AlertDialog and reports the picked duration to a callback. The
 * constructor inflates the layout, labels four rows and makes the dialog their click listener.
 * onClick maps the tapped row to a value array by index, parses that value as a Long, passes it to
 * the callback and then dismisses the dialog.
 */
package ui.dialogs

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R

class MuteChatsDialog(context: Activity) : AlertDialog(context), View.OnClickListener {

    // Callback
    interface MuteChatsCallback {
        fun onMuteSelected(duration: Long, isDisabled: Boolean)
    }

    /**
     * Must be assigned before any row is tapped; otherwise onClick throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: MuteChatsCallback

    //==============================================================================================
    // Constructors
    //==============================================================================================

    init {
        // Bind the dialog (from XML) to the view
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_mute_chats, null)
        this@MuteChatsDialog.setView(layout)

        // The names array and the values array are matched by index, so both need at least four
        // entries in the same order; fewer names throw ArrayIndexOutOfBoundsException here.
        val muteSettingNames = context.resources.getStringArray(R.array.mute_chat_settings_names)

        val muteDisableTextView = layout.findViewById<TextView>(R.id.mute_disabled)
        val muteEightHoursTextView = layout.findViewById<TextView>(R.id.mute_eight_hours)
        val muteAWeekTextView = layout.findViewById<TextView>(R.id.mute_for_a_week)
        val muteForeverTextView = layout.findViewById<TextView>(R.id.mute_forever)

        muteDisableTextView.text = muteSettingNames[0]
        muteEightHoursTextView.text = muteSettingNames[1]
        muteAWeekTextView.text = muteSettingNames[2]
        muteForeverTextView.text = muteSettingNames[3]

        muteDisableTextView.setOnClickListener(this@MuteChatsDialog)
        muteEightHoursTextView.setOnClickListener(this@MuteChatsDialog)
        muteAWeekTextView.setOnClickListener(this@MuteChatsDialog)
        muteForeverTextView.setOnClickListener(this@MuteChatsDialog)
    }

    //==============================================================================================
    // Implement View.OnClickListener
    //==============================================================================================

    override fun onClick(v: View?) {
        val muteSettingValues = context.resources.getStringArray(R.array.mute_chat_settings_values)
        val muteValue: String
        // A null or unknown view falls back to index 0, the same value as the disable row, but
        // isDisabled is then false.
        when (v?.id) {
            R.id.mute_disabled -> {
                muteValue = muteSettingValues[0]
            }
            R.id.mute_eight_hours -> {
                muteValue = muteSettingValues[1]
            }
            R.id.mute_for_a_week -> {
                muteValue = muteSettingValues[2]
            }
            R.id.mute_forever -> {
                muteValue = muteSettingValues[3]
            }
            else -> {
                muteValue = muteSettingValues[0]
            }
        }
        // toLong() throws NumberFormatException unless the value is an integer string. isDisabled
        // is true only for a tap on mute_disabled.
        callback.onMuteSelected(muteValue.toLong(), v != null && v.id == R.id.mute_disabled)
        this.dismiss()
    }
}
