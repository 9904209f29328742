package util

import android.view.View
import views.ViewUtils2

/** Shows the view, or hides it (GONE). */
fun View.setVisible(visible: Boolean) = ViewUtils2.setVisible(this, visible)
