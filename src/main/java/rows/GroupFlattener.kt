package rows

import app.circles.ParentCircle

/** The rows an expandable list shows for one parent: the parent, then its children when expanded. */
object GroupFlattener {
    fun addRows(rows: MutableList<Any>, group: ParentCircle, expanded: Boolean) {
        rows.add(group)
        if (expanded) rows.addAll(group.childList)
    }
}
