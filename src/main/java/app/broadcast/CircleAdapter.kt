/*
 * Shows a list of circles as data-bound card rows. Each bind sets the circle into the row's
 * binding and applies it immediately.
 */
package app.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.db.Circle

class CircleAdapter : RecyclerView.Adapter<CircleAdapter.CircleViewHolder>() {

    /**
     * Starts empty, so the count is 0 until a list is assigned. Replacing the list does not notify
     * the adapter by itself.
     */
    var circles: List<Circle> = ArrayList()

    override fun getItemCount(): Int {
        return circles.count()
    }

    override fun onBindViewHolder(holder: CircleViewHolder, position: Int) {
        val circle = circles[position]
        with(holder.binding) {
            // Binding variable 13 holds the circle
            setVariable(13, circle)
            // Applies the binding at once, so a recycled row never shows the previous circle.
            executePendingBindings()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CircleViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            R.layout.row_circle_card,
            parent,
            false
        )
        // A null binding from inflate throws here instead of creating a holder.
        return CircleViewHolder(binding!!)
    }

    /* View Holders */

    class CircleViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
