package picker

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A dialog that lists [items] under [title]; the item tapped goes to [listener] and closes it.
 */
class ListDialog(private val context: Context?, private val items: List<String>, private val title: String) {

    interface Listener {
        fun onItemSelected(position: Int, item: String)
    }

    var listener: Listener? = null

    fun show() {
        AlertDialog.Builder(requireNotNull(context) { "The list has no screen to show on" })
            .setTitle(title)
            .setItems(items.toTypedArray()) { dialog, which ->
                listener?.onItemSelected(which, items[which])
                dialog.dismiss()
            }
            .show()
    }
}
