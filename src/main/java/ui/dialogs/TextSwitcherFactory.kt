package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R

/**
 * A ViewFactory for TextSwitcher.
 * See the TextSwitcher documentation for details.
 */
class TextSwitcherFactory(private val textSwitcher: TextSwitcher) : ViewSwitcher.ViewFactory {

    override fun makeView(): View {
        // Each TextView the switcher requests is styled with the dialog title style through the
        // themed context.
        return TextView(ContextThemeWrapper(textSwitcher.context, R.style.InfoDialogEnvestnet_Title))
    }
}
