/*
 * Supplies a ViewSwitcher with new ImageViews styled as dialog icons, themed from the context of
 * the given DataSaverDialog.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.cascade.secure.R

/**
 * Creates image views with the default icon style
 */

class DefaultIconViewFactory(private val dialog: DataSaverDialog) : ViewSwitcher.ViewFactory {
    /**
     * Returns a new view on each call, so the two children a ViewSwitcher holds are never the same
     * instance.
     */
    override fun makeView(): View {
        return ImageView(ContextThemeWrapper(dialog.context, R.style.InfoDialog_Icon))
    }
}
