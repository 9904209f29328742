package app.expandable

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The row of a child [C] of an expandable list. */
abstract class ChildViewHolder<C>(view: View) : RecyclerView.ViewHolder(view)
