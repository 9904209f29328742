package app.conversation.listeners

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity

/**
 * Calls [AbstractConversationActivity.scrollToBottomIfNeeded] and keeps the soft keyboard
 * visible whenever the view is touched.
 */
class SoftInputTouchListener(private val activity: AbstractConversationActivity) :
  View.OnTouchListener {

  /**
   * Returning false leaves the touch unconsumed, so the view still runs its own touch handling
   * after these steps.
   */
  override fun onTouch(v: View, event: MotionEvent): Boolean {
    // Scroll to bottom if needed
    activity.scrollToBottomIfNeeded()
    // Keep the soft keyboard shown
    activity.window.setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
    )

    when (event.action) {
      // Only ACTION_UP reports a click; other actions pass through untouched.
      MotionEvent.ACTION_UP -> { v.performClick() }
    }
    return false
  }
}
