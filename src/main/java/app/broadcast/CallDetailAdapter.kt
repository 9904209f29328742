/*
 * Shows a list of call records as data-bound rows. Every row shares the one listener handed to the
 * constructor, and each bind pushes its call record into the row's binding.
 */
package app.broadcast

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.cascade.secure.R
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.ui.activities.ContactInfoActivity

class CallDetailAdapter(private val listener: ContactInfoActivity.NoOpListener?) : RecyclerView.Adapter<CallDetailAdapter.CallViewHolder>() {
    /**
     * This must be assigned before the RecyclerView asks for a count, because getItemCount and
     * onBindViewHolder dereference it with !! and throw while it is null. Assigning it does not
     * notify the adapter.
     */
    var calls: List<CallRecord>? = null

    override fun getItemCount(): Int {
        return calls!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            R.layout.card_row_recent_call_detailed,
            parent,
            false
        )
        // Binding variable 7 holds the call listener
        binding.setVariable(7, listener)
        return CallViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CallViewHolder, position: Int) {
        val call = calls!![position]
        holder.binding.run {
            // Binding variable 13 holds the call
            setVariable(13, call)
            // Forces the binding to apply now, so a recycled row shows the new call before it is
            // laid out rather than on the next frame.
            executePendingBindings()
        }
    }

    /* View Holders */

    class CallViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
