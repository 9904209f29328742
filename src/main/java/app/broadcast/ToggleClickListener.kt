/*
 * Each tap expands a collapsed circle header or collapses an expanded one.
 */
package app.broadcast

import android.view.View

class ToggleClickListener(private val holder: ContactGroupAdapter.ContactGroupHeaderViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        if (holder.isExpanded) {
            holder.collapse()
        } else {
            holder.expand()
        }
    }
}
