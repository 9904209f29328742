/*
 * Supplies an ImageSwitcher with ImageViews in the Envestnet icon style, taking the theme from the
 * switcher's own context rather than from a dialog.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.cascade.secure.R

/**
 * Creates image views with the Envestnet icon style
 */
class EnvestnetIconViewFactory(private val imageSwitcher: ImageSwitcher) : ViewSwitcher.ViewFactory {
    /**
     * Each call builds a separate view, one for each of the two children the switcher alternates
     * between.
     */
    override fun makeView(): View {
        return ImageView(ContextThemeWrapper(imageSwitcher.context, R.style.InfoDialogEnvestnet_Icon))
    }
}
