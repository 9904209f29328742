/*
 * Creates icon ImageViews for an ImageSwitcher, themed from the switcher's own context with the
 * same icon style AlternateIconFactory uses.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.cascade.secure.R

class ImageSwitcherFactory2(private val switcher: ImageSwitcher) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        return ImageView(ContextThemeWrapper(switcher.context, R.style.InfoDialogWabash_Icon))
    }
}
