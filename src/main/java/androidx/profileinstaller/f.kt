package androidx.profileinstaller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

class f(
    val kind: Int,
    val target: Any,
    val argument: Any
) : Runnable {

    /**
     * Shorthand for the keyboard-hiding case: kind 2, with the view as target and the context as
     * argument.
     */
    constructor(context: Context, view: ViewGroup) : this(2, view, context)

    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of ProfileInstallerInitializer and WindowManager's internal
            // SplitListenerWrapper (R8 members no served version exposes).
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            else -> {
                // Hides the soft keyboard for the given view
                val context = argument as Context
                val view = target as View
                // The window token of the given view decides which input window is hidden; flags 0
                // adds no extra conditions.
                val systemService = context.getSystemService("input_method")
                (systemService as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }
}
