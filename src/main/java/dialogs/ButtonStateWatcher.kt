/*
 * Enables the view's positive button whenever the edited text is non-empty and disables it when
 * the text is null or empty; the other two callbacks do nothing.
 */
package dialogs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import com.cascade.secure.R

class ButtonStateWatcher(private val view: View) : TextWatcher {

    override fun afterTextChanged(string: Editable?) {
        view.findViewById<Button>(R.id.positive_button)?.isEnabled = !(string.isNullOrEmpty())
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

}
