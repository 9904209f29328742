package customviews

import android.os.Build
import android.view.View
import android.widget.EditText
import androidx.annotation.RequiresApi

/**
 * Settings of the compose field that only newer platforms have.
 */
object EditTextCompat {

    /** What is written in a conversation is not offered to autofill services. */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.P)
    fun configure(editText: EditText) {
        editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }
}
