package app.util

import android.view.View

/** Hides the view; it takes no room. */
fun View.collapse() {
    visibility = View.GONE
}

/** Shows the view. */
fun View.expand() {
    visibility = View.VISIBLE
}
