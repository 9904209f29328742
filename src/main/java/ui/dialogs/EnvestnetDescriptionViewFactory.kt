package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R

/**
 * Creates text views with the Envestnet description style
 */
class EnvestnetDescriptionViewFactory(private val textSwitcher: TextSwitcher) :
    ViewSwitcher.ViewFactory {
    /**
     * Creates a new TextView with the context of [textSwitcher].
     *
     * @return [TextView]
     */
    override fun makeView(): View {
        // The style is applied as a theme overlay on the switcher's context. It is not passed as a
        // view style.
        return TextView(ContextThemeWrapper(textSwitcher.context, R.style.InfoDialogEnvestnet_Description))
    }
}
