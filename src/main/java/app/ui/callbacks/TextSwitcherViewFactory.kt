/*
 * Supplies the TextViews a ViewSwitcher alternates between; each call builds a new one styled the
 * same way.
 */
package app.ui.callbacks

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.SendFileActivity

/** The text views the share screen's "selected (n)" line switches between. */
class TextSwitcherViewFactory(private val activity: SendFileActivity) : ViewSwitcher.ViewFactory {
    /**
     * Vertical centring and the main text colour keep both switched views looking identical.
     */
    override fun makeView(): View = TextView(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(ContextCompat.getColor(activity, R.color.mainText))
    }
}
