package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.cascade.secure.R

/**
 * A ViewFactory for ImageSwitcher.
 * See the ImageSwitcher documentation for details.
 */
class ImageSwitcherFactory(private val imageSwitcher: ImageSwitcher) : ViewSwitcher.ViewFactory {

    /**
     * The switcher calls this for each child it needs, and every ImageView gets the icon style
     * through the themed context.
     */
    override fun makeView(): View {
        return ImageView(ContextThemeWrapper(imageSwitcher.context, R.style.InfoDialog_Icon))
    }
}
