/*
 * Supplies a ViewSwitcher with new TextViews styled as dialog descriptions, themed from the
 * context of the given DataSaverDialog.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R

/**
 * Creates text views with the default description style
 */
class DefaultDescriptionViewFactory(private val dialog: DataSaverDialog) :
    ViewSwitcher.ViewFactory {
    /**
     * Each call builds a fresh view, because a ViewSwitcher asks its factory for two children to
     * switch between.
     */
    override fun makeView(): View {
        return TextView(ContextThemeWrapper(dialog.context, R.style.InfoDialog_Description))
    }
}
