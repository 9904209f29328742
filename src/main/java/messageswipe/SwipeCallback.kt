package messageswipe

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.attachments2.MessageRepository
import app.groupsync.KeyBackupRecipientResolver
import repositories.ContactRepository
import repositories.GroupRepository

/**
 * Rows of the conversations list follow the finger sideways; when the touch ends far enough
 * right or left, SwipeTouchListener acts (read state or burn) and the row goes back into place.
 */
class SwipeCallback(
    private val context: Context,
    val callback: SwipeListener,
    val contactRepository: ContactRepository,
    val messageRepository: MessageRepository,
    val groupRepository: GroupRepository,
    val recipientResolver: KeyBackupRecipientResolver,
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /** The row being swiped. */
    lateinit var mView: View

    /** True once the finger has left the screen. */
    var swipeEnded = false

    fun dpToPx(dp: Int): Float = dp * context.resources.displayMetrics.density

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /** A swipe never takes the row out: it always springs back. */
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (swipeEnded) {
            swipeEnded = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean,
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            mView = viewHolder.itemView
            recyclerView.setOnTouchListener(SwipeTouchListener(this, viewHolder))
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
