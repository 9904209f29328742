/*
 * Builds each TextView a ViewSwitcher asks for, styling it with an alternate description style
 * wrapped around the owner dialog's context.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R

class AlternateDescriptionFactory (private val owner: PermissionDialog2) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        return TextView(ContextThemeWrapper(owner.context, R.style.InfoDialogWabash_Description))
    }
}
