package app.expandable

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The row of a parent [P] (with children [C]) of an expandable list, which expands and collapses. */
abstract class ParentViewHolder<P, C>(view: View) : RecyclerView.ViewHolder(view) {

    var isExpanded = false
        private set

    /** Told by the adapter when the row's parent is expanded (true) or collapsed. */
    internal var onToggle: (Boolean) -> Unit = {}

    fun expand() = toggle(true)

    fun collapse() = toggle(false)

    private fun toggle(expanded: Boolean) {
        setExpandedState(expanded)
        onToggle(expanded)
    }

    /** Shows the row as expanded or collapsed. */
    internal fun setExpandedState(expanded: Boolean) {
        isExpanded = expanded
        onExpansionChanged()
    }

    /** The row was expanded or collapsed ([isExpanded] tells which). */
    open fun onExpansionChanged() {}
}
