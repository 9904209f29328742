/*
 * Makes each ImageView for a PermissionDialog2 switcher, themed with the info dialog icon style
 * over the dialog's context.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.cascade.secure.R

class DialogIconFactory (private val owner: PermissionDialog2) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        return ImageView(ContextThemeWrapper(owner.context, R.style.InfoDialog_Icon))
    }
}
