package ui.dialogs

import android.view.View

/**
 * Sets autolock option to duration to second index in "durationValues" array
 */
class AutoLockSecondOptionListener(private val owner: AutoLockDialog, private val durationValues: Array<String>): View.OnClickListener
{

    override fun onClick(view: View?) {

        // The entry must parse as a Long, and the array needs at least two entries.
        owner.preferenceService.setAutoLockDuration(durationValues[1].toLong())

        owner.listener?.let {
            it.onSelected()
        }

        owner.dismiss()
    }
}
