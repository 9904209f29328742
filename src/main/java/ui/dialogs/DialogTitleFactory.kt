/*
 * Makes each title TextView for a PermissionDialog2 switcher, themed with the info dialog title
 * style over the dialog's context.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R

class DialogTitleFactory(private val owner: PermissionDialog2) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        return TextView(ContextThemeWrapper(owner.context, R.style.InfoDialog_Title))
    }
}
