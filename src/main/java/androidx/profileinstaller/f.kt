package androidx.profileinstaller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.window.embedding.ExtensionEmbeddingBackend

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
            0 -> ProfileInstallerInitializer.a(target as ProfileInstallerInitializer, argument as Context)
            1 -> ExtensionEmbeddingBackend.SplitListenerWrapper.a(
                target as ExtensionEmbeddingBackend.SplitListenerWrapper,
                argument as List<*>
            )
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
