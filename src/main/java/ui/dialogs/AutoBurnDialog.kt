/*
 * Shows a dialog of six auto-burn choices whose labels come from one string array. Tapping a
 * choice takes the string at the same index in a parallel value array and saves it under
 * "burn_settings" in the default shared preferences. It then notifies the callback and closes.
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

class AutoBurnDialog(context: Context) : AlertDialog(context,), View.OnClickListener {
    /**
     * Must be assigned before any option is tapped, because onClick calls it unconditionally and
     * an unset lateinit property throws.
     */
    lateinit var callback : Callback

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_auto_burn,null)
        setView(view)

        // Labels are read by position, so this array needs at least six entries in the same order
        // as burn_settings_value.
        val names = context.resources.getStringArray(R.array.burn_settings_name)

        val manual  : TextView = view.findViewById(R.id.auto_burn_manual)
        val min30   : TextView = view.findViewById(R.id.auto_burn_30min)
        val hour1   : TextView = view.findViewById(R.id.auto_burn_1hour)
        val day1    : TextView = view.findViewById(R.id.auto_burn_1day)
        val day2    : TextView = view.findViewById(R.id.auto_burn_2days)
        val day5    : TextView = view.findViewById(R.id.auto_burn_5days)

        manual.text = names[0]
        min30.text  = names[1]
        hour1.text  = names[2]
        day1.text   = names[3]
        day2.text   = names[4]
        day5.text   = names[5]

        manual.setOnClickListener(this)
        min30.setOnClickListener(this)
        hour1.setOnClickListener(this)
        day1.setOnClickListener(this)
        day2.setOnClickListener(this)
        day5.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val values = context.resources.getStringArray(R.array.burn_settings_value)

        // The index follows the label order set in init, so tapping the 1-hour row stores
        // values[2]. A null or unknown view falls back to values[0], the manual entry.
        val value = when (v?.id) {
            R.id.auto_burn_manual -> { values[0] }
            R.id.auto_burn_30min -> { values[1]  }
            R.id.auto_burn_1hour -> { values[2]  }
            R.id.auto_burn_1day -> { values[3]  }
            R.id.auto_burn_2days -> { values[4]  }
            R.id.auto_burn_5days -> { values[5]  }
            else -> { values[0] }
        }

        // Update settings
        val context = SaltIMApplication.getContext().applicationContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the callback below already reads the new value.
        preferences.edit().putString("burn_settings", value).apply()
        callback.onBurnOptionChosen()

        dismiss()
    }

    interface Callback
    {
        fun onBurnOptionChosen()
    }
}
