package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.conversation.viewholder.DispatchClickListener
import com.fenvotor.saltim.imanage.network.entities.Workspace

/**
 * The iManage workspaces to export into, one row each (its name); a tap goes to [onItemClick].
 */
class WorkspaceAdapter : RecyclerView.Adapter<WorkspaceAdapter.WorkspaceViewHolder>() {

    private var workspaces: List<Workspace> = emptyList()

    var onItemClick: (Workspace) -> Unit = {}

    fun setWorkspaces(workspaces: List<Workspace>) {
        this.workspaces = ArrayList(workspaces)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = workspaces.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkspaceViewHolder =
        WorkspaceViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun onBindViewHolder(holder: WorkspaceViewHolder, position: Int) {
        val workspace = workspaces[position]
        holder.name.text = workspace.name
        holder.itemView.setOnClickListener(DispatchClickListener(1, onItemClick, workspace))
    }

    class WorkspaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
    }
}
