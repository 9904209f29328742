/*
 * Holds one group member row binding, whose root becomes the item view.
 */
package app.broadcast

import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.databinding.GroupMemberItemBinding

class GroupMemberViewHolder(val binding: GroupMemberItemBinding) : RecyclerView.ViewHolder(binding.root)
