package app.broadcast

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares the conversations list before and after a refresh, by jid; a conversation that stays
 * is redrawn, since its last message or unread count may have changed.
 */
class MessageDiffCallback(
    private val oldKeys: List<String?>,
    private val newKeys: List<String?>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldKeys.size

    override fun getNewListSize(): Int = newKeys.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldKeys[oldItemPosition] == newKeys[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false
}
