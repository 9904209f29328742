/*
 * AlertDialog that offers two auto-lock duration choices labelled from the
 * auto_lock_duration_names array. A click on either option goes to a listener that is given the
 * dialog and the parallel auto_lock_duration_values array.
 */
package ui.dialogs

import android.app.Activity
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.cascade.secure.R
import com.cascade.secure.databinding.DialogAutolockBinding
import resources.ResourceService
import preferences.PreferenceService
import timber.log.Timber

class AutoLockDialog(
    activityContext: Activity,
    resourceService: ResourceService,
    val preferenceService: PreferenceService
) : AlertDialog(activityContext)
{
    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var listener: AutoLockListener

    init
    {
        // Names and values are parallel arrays; only indexes 0 and 1 are read here, so each needs
        // at least two entries.
        val names = resourceService.getStringArray(R.array.auto_lock_duration_names)
        val values = resourceService.getStringArray(R.array.auto_lock_duration_values)
        val binding = DialogAutolockBinding.inflate(LayoutInflater.from(activityContext))

        binding.firstDurationOption.text = names[0]
        binding.secondDurationOption.text = names[1]

        binding.firstDurationOption.setOnClickListener(AutoLockFirstOptionListener(this, values))
        binding.secondDurationOption.setOnClickListener(AutoLockSecondOptionListener(this, values))
        Timber.i("HOO-Ha: Calling setView")
        setView(binding.root)
    }

    interface AutoLockListener
    {
        fun onSelected()
    }
}
