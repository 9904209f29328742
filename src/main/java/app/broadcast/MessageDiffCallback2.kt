/*
 * Compares old and new list snapshots for DiffUtil, where items are either Message2 objects or
 * pairs whose second element is a ByteArray. The identity and content checks use the same rules,
 * so a matched item is never reported as changed. Items of mixed types always count as different.
 */
package app.broadcast

import androidx.recyclerview.widget.DiffUtil
import com.fenvotor.saltim.db.Message2
import timber.log.Timber

class MessageDiffCallback2(
    private val oldList: ArrayList<Any>,
    private val newList: List<Any>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Message2 identity is delegated entirely to areTheSame.
        return if (oldItem is Message2 && newItem is Message2) {
            Timber.d("Messages the same? ${oldItem.areTheSame(newItem)}")
            oldItem.areTheSame(newItem)
        } else if (oldItem is Pair<*, *> && newItem is Pair<*, *>) {
            val first = oldItem.first == newItem.first
            // contentEquals compares the bytes rather than the array references. Pairs must carry
            // a ByteArray as their second element, otherwise the cast throws.
            val second = (oldItem.second as ByteArray).contentEquals((newItem.second as ByteArray))

            Timber.d("Pair the same? ${oldItem.first} == ${newItem.first} --> ${oldItem.first == newItem.first} && ${(oldItem.second as ByteArray)}.contentEquals(${(newItem.second as ByteArray)}) --> ${(oldItem.second as ByteArray).contentEquals((newItem.second as ByteArray))}")
            first && second
        } else {
            false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Uses the same test as areItemsTheSame, so any difference that areTheSame does not detect
        // will not cause a rebind.
        return if (oldItem is Message2 && newItem is Message2) {
            Timber.d("Messages the same? ${oldItem.areTheSame(newItem)}")
            oldItem.areTheSame(newItem)
        } else if (oldItem is Pair<*, *> && newItem is Pair<*, *>) {
            val first = oldItem.first == newItem.first
            val second = (oldItem.second as ByteArray).contentEquals((newItem.second as ByteArray))

            Timber.d("Pair the same? ${oldItem.first} == ${newItem.first} --> ${oldItem.first == newItem.first} && ${(oldItem.second as ByteArray)}.contentEquals(${(newItem.second as ByteArray)}) --> ${(oldItem.second as ByteArray).contentEquals((newItem.second as ByteArray))}")
            first && second
        } else {
            false
        }
    }
}
