package ab

import android.view.View

/** Shows the view, or hides it so that it takes no room. */
fun View.setViewVisibilityF(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
