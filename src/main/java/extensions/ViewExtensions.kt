package extensions

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.fragment.app.Fragment

/** Shows the view. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Hides the view; it takes no room in the layout. */
fun View.hide() {
    visibility = View.GONE
}

/** A short toast with text, from a fragment. */
fun showToast(fragment: Fragment, text: String) {
    Toast.makeText(fragment.requireContext(), text, Toast.LENGTH_SHORT).show()
}

/** A short toast with the string resource. */
fun showToast(context: Context, @StringRes text: Int) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** A short toast with text. */
fun showToastText(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** The whole area of the element reacts to a tap. */
fun Modifier.clickableArea(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
