/*
 * Gives every item the same inset whatever its position: a quarter of the media_offset spacing on
 * the left and right, and half of it on the top and bottom.
 */
package app.broadcast

import android.graphics.Rect
import android.view.View
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.BaseActivity
import timber.log.Timber
import androidx.recyclerview.widget.RecyclerView

class PaddingItemDecoration(activity: BaseActivity) : RecyclerView.ItemDecoration() {

    private val spacing = activity.resources.getDimensionPixelSize(R.dimen.media_offset)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildViewHolder(view).adapterPosition

        // With spacing 12, each side gets 3, so horizontal neighbours sit 6 apart, and the top and
        // bottom get 6 each.
        val left = spacing / 4.0f
        val right = spacing / 4.0f

        outRect.left = left.toInt()
        outRect.right = right.toInt()
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2
        Timber.d("Position: $adapterPosition left: ${outRect.left} right: ${outRect.right}")
    }
}
