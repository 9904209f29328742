/*
 * Spaces items in a media grid, giving every item half the spacing above and below. Horizontal
 * insets shrink on the left and grow on the right as the column moves rightwards, measured in
 * units of the item's span size.
 */
package app.broadcast

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.MediaFeedActivity
import timber.log.Timber

class MediaGridItemDecoration(activity: MediaFeedActivity) : RecyclerView.ItemDecoration() {

    private val spacing = activity.resources.getDimensionPixelSize(R.dimen.media_offset)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildViewHolder(view).adapterPosition

        val param = view.layoutParams as GridLayoutManager.LayoutParams
        val layoutManager = parent.layoutManager as GridLayoutManager

        val spanSize = layoutManager.spanSizeLookup.getSpanSize(adapterPosition).toFloat()
        // Span count and column are measured in units of this item's span size
        val totalSpanCount = layoutManager.spanCount / spanSize
        val column = param.spanIndex / spanSize

        // Example with 3 columns of span 1 and spacing 12: columns 0, 1 and 2 get left 12, 8, 4
        // and right 4, 8, 12. Both outer edges and each gap between neighbours come to 12 pixels.
        val left = (totalSpanCount - column) / totalSpanCount * spacing
        val right = (column + 1) / totalSpanCount * spacing

        outRect.left = left.toInt()
        outRect.right = right.toInt()
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2
        Timber.d("Position: $adapterPosition left: ${outRect.left} right: ${outRect.right}")
    }
}
