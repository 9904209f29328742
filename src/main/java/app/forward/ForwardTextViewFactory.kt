/*
 * Supplies a ViewSwitcher with TextViews that all share one style: start-aligned text,
 * wrap-content size centered in a FrameLayout, 12 sp, and the mainText60 color. ViewSwitcher calls
 * makeView once for each of its two children.
 */
package app.forward

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import com.cascade.secure.R
import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity

class ForwardTextViewFactory( val activity: ForwardContactSelectorActivity) :  ViewSwitcher.ViewFactory {
    override fun makeView(): View {
        val textView =  TextView(activity)
        textView.gravity = Gravity.START
        textView.layoutParams =  FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        // TextView.setTextSize(float) reads the value in sp, so the text scales with the user's
        // font setting.
        textView.textSize =  12f
        textView.setTextColor( activity.getColor(R.color.mainText60))
        return textView
    }
}
