package ui.dialogs

import android.view.View

/**
 * Sets autolock option to duration to first index in "durationValues" array
 */
class AutoLockFirstOptionListener(private val owner: AutoLockDialog, private val durationValues: Array<String>): View.OnClickListener
{

    override fun onClick(view: View?) {

        // The entry must parse as a Long, or NumberFormatException is thrown before the listener
        // is notified.
        owner.preferenceService.setAutoLockDuration(durationValues[0].toLong())

        owner.listener?.let {
            it.onSelected()
        }

        owner.dismiss()
    }
}
