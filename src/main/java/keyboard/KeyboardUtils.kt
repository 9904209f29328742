package keyboard

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** The soft keyboard. */
object KeyboardUtils {

    /** Hides the soft keyboard shown for the view's window. */
    @JvmStatic
    fun hide(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
