/*
 * Creates title TextViews for a TextSwitcher, themed from the switcher's own context with the same
 * title style DialogTitleFactory uses.
 */
package ui.dialogs

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R

class TitleTextFactory(private val switcher: TextSwitcher) : ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        return TextView(ContextThemeWrapper(switcher.context, R.style.InfoDialog_Title))
    }
}
