/*
 * Shows a dialog of nine message-retention choices, from disabled to one year, labelled from
 * delete_settings_name. A tap maps the chosen row to the string at the same position in
 * delete_settings_value and stores it under "retention_period" in the default shared preferences.
 * It then calls the callback and dismisses itself. The callback has to be set before the dialog is
 * shown.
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

class AutoDeleteDialog(context: Context) : AlertDialog(context,), View.OnClickListener {
    /**
     * Must be set before the dialog is shown; onClick invokes it with no check, and reading an
     * unassigned lateinit property throws.
     */
    lateinit var callback : Callback

    interface Callback
    {
        fun onRetentionOptionChosen()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_auto_delete, null)
        setView(view)

        // Labels are assigned by index 0 to 8, so this array needs at least nine entries whose
        // order matches delete_settings_value.
        val names = context.resources.getStringArray(R.array.delete_settings_name)

        val disabled    : TextView = view.findViewById(R.id.auto_delete_disabled)
        val day1        : TextView = view.findViewById(R.id.auto_delete_1day)
        val day3        : TextView = view.findViewById(R.id.auto_delete_3days)
        val day5        : TextView = view.findViewById(R.id.auto_delete_5days)
        val week1       : TextView = view.findViewById(R.id.auto_delete_1week)
        val month1      : TextView = view.findViewById(R.id.auto_delete_1month)
        val month3      : TextView = view.findViewById(R.id.auto_delete_3months)
        val month6      : TextView = view.findViewById(R.id.auto_delete_6months)
        val year1       : TextView = view.findViewById(R.id.auto_delete_1year)

        disabled.text = names[0]
        day1.text     = names[1]
        day3.text     = names[2]
        day5.text     = names[3]
        week1.text    = names[4]
        month1.text   = names[5]
        month3.text   = names[6]
        month6.text   = names[7]
        year1.text    = names[8]

        // The dialog handles every row's tap itself, telling the rows apart by view id in onClick.
        disabled.setOnClickListener(this)
        day1.setOnClickListener(this)
        day3.setOnClickListener(this)
        day5.setOnClickListener(this)
        week1.setOnClickListener(this)
        month1.setOnClickListener(this)
        month3.setOnClickListener(this)
        month6.setOnClickListener(this)
        year1.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val values = context.resources.getStringArray(R.array.delete_settings_value)

        // Each row id maps to the value at its label's index, so the 1-week row, labelled
        // names[4], stores values[4]. A null view or an unlisted id stores values[0], the disabled
        // entry.
        val value = when (v?.id) {
            R.id.auto_delete_disabled  -> { values[0] }
            R.id.auto_delete_1day      -> { values[1]  }
            R.id.auto_delete_3days     -> { values[2]  }
            R.id.auto_delete_5days     -> { values[3]  }
            R.id.auto_delete_1week     -> { values[4]  }
            R.id.auto_delete_1month    -> { values[5]  }
            R.id.auto_delete_3months   -> { values[6]  }
            R.id.auto_delete_6months   -> { values[7]  }
            R.id.auto_delete_1year     -> { values[8]  }
            else -> { values[0] }
        }

        // Update settings
        val context = SaltIMApplication.getContext().applicationContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // apply() makes the new value visible to readers of these preferences immediately and
        // writes to disk asynchronously, so the callback can read it.
        preferences.edit().putString("retention_period", value).apply()
        callback.onRetentionOptionChosen()

        // Dismissal comes after the callback, so the callback runs while the dialog is still
        // showing.
        dismiss()
    }
}
