/*
 * Builds the views that a ViewSwitcher swaps between, with the style chosen by kind. Kind 0 casts
 * owner to ContactSelectorActivity and builds a 50 dp tall, left-aligned label in the main text
 * color. Every other kind casts owner to PermissionDialog2 and themes a plain TextView with a
 * title style. If owner does not match the kind, the cast throws ClassCastException.
 */
package app.ui.views

import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity
import ui.dialogs.PermissionDialog2

class ContentViewFactory (private val owner : Any, private val kind : Int) : ViewSwitcher.ViewFactory {
  override fun makeView() : View {
    val view =
            when(kind) {
              0 -> {
                // Contacts
                val that = owner as ContactSelectorActivity
                TextView(that).apply {
                  gravity = (Gravity.START or Gravity.CENTER_VERTICAL)
                  // Converts 50 dp to pixels for the current screen density. At a density of 2.0
                  // this gives 100 px, and toInt truncates any fraction.
                  val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, that.resources.displayMetrics).toInt()
                  // The label fills the width, has a fixed height, and is centered in the
                  // switcher's FrameLayout.
                  layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER)
                  // This setter reads the value as sp, so the size follows the user's font scale.
                  textSize = 12f
                  setTextColor(ContextCompat.getColor(that, R.color.mainText))
                }
              }
              else -> {
                val that = owner as PermissionDialog2
                // The text appearance comes only from the wrapper's theme style, not from any
                // setters.
                TextView(ContextThemeWrapper(that.context, R.style.InfoDialogWabash_Title))
              }
            }
    return(view)
  }
}
