package helpers

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** Short messages to the user (toasts). */
object CropHelper {

    @JvmStatic
    fun showMessage(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showMessage(context: Context, @StringRes textId: Int) {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show()
    }

    /** Shows the message while the fragment is attached; does nothing otherwise. */
    @JvmStatic
    fun showMessage(fragment: Fragment, text: String) {
        fragment.context?.let { showMessage(it, text) }
    }
}
