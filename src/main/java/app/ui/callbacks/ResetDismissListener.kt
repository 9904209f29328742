package app.ui.callbacks

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

/**
 * When the too-many-attempts dialog goes, the stored count of wrong PINs starts again from zero.
 */
class ResetDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        val context = (dialog as Dialog).context
        context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putInt("attempts_count", 0).apply()
    }
}
