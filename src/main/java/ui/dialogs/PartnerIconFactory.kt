/*
 * Supplies each ImageView for a PermissionDialog2 switcher, styled with a separate partner icon
 * style over the dialog's context.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.cascade.secure.R

class PartnerIconFactory(private val owner: PermissionDialog2) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        return ImageView(ContextThemeWrapper(owner.context, R.style.InfoDialogEnvestnet_Icon))
    }
}
