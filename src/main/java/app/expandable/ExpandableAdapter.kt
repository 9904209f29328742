package app.expandable

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.circles.ParentCircle
import rows.GroupFlattener

/**
 * An expandable list: each parent row [P] followed, while it is expanded, by the rows of its
 * children [C]. Subclasses make and bind the two kinds of row.
 */
abstract class ExpandableAdapter<P : ParentCircle, C, PVH : ParentViewHolder<P, C>, CVH : ChildViewHolder<C>>(parents: List<P>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The parents, in order. */
    var items: List<P> = parents

    /** Whether each parent is expanded, once changed from its initial state. */
    val expandedStates = HashMap<P, Boolean>()

    /** The rows shown: parents and the children of the expanded ones. */
    var visibleRows: List<Any> = rows()

    abstract fun onCreateParentViewHolder(parent: ViewGroup): PVH
    abstract fun onCreateChildViewHolder(parent: ViewGroup): CVH
    abstract fun onBindParentViewHolder(holder: PVH, parent: P)
    abstract fun onBindChildViewHolder(holder: CVH, child: C)

    private fun rows(): List<Any> = ArrayList<Any>().also { rows ->
        items.forEach { GroupFlattener.addRows(rows, it, expandedStates[it] ?: it.isExpanded()) }
    }

    override fun getItemCount(): Int = visibleRows.size

    override fun getItemViewType(position: Int): Int = if (visibleRows[position] is ParentCircle) TYPE_PARENT else TYPE_CHILD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_PARENT) onCreateParentViewHolder(parent) else onCreateChildViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = visibleRows[position]
        if (row is ParentCircle) {
            val parent = row as P
            val parentHolder = holder as PVH
            parentHolder.setExpandedState(expandedStates[parent] ?: parent.isExpanded())
            parentHolder.onToggle = { expanded ->
                expandedStates[parent] = expanded
                visibleRows = rows()
                notifyDataSetChanged()
            }
            onBindParentViewHolder(parentHolder, parent)
        } else {
            onBindChildViewHolder(holder as CVH, row as C)
        }
    }

    private companion object {
        const val TYPE_PARENT = 0
        const val TYPE_CHILD = 1
    }
}
