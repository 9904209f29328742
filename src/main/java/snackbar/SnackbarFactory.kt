package snackbar

import android.view.View
import com.cascade.secure.R
import com.google.android.material.snackbar.Snackbar

/**
 * The snackbar shown when an action needs the server connection and there is none.
 */
object SnackbarFactory {
    fun create(view: View): Snackbar = Snackbar.make(view, R.string.no_server_connection, Snackbar.LENGTH_SHORT)
}
