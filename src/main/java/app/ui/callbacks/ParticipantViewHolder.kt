package app.ui.callbacks

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.ui.custom.AvatarViewGroup

/**
 * [RecyclerView.ViewHolder] for a participant row, holding its title, row layout and avatar views.
 *
 * @param itemView The base view for this row
 */
class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Looked up once per holder so binds reuse them; the inflated layout must contain row_title,
     * row_layout and avatar.
     */
    val titleView: TextView = itemView.findViewById(R.id.row_title)
    val rowLayout: View = itemView.findViewById(R.id.row_layout)
    val avatarView: AvatarViewGroup = itemView.findViewById(R.id.avatar)

}
