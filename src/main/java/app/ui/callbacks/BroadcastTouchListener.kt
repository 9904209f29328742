/*
 * Switches the severity arrow's animation on touch events, without consuming them.
 */
package app.ui.callbacks

import android.view.MotionEvent
import android.view.View
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

/** Animates the severity arrow in response to touches. */
class BroadcastTouchListener(private val activity: NewBroadcastPostActivity): View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        with(activity) {
            when {
                // Release always animates with true. A press animates with false only while
                // severityExpanded is set.
                event.action == MotionEvent.ACTION_UP -> {
                    animateSeverityArrow(true)
                    false
                }
                event.action == MotionEvent.ACTION_DOWN && severityExpanded -> {
                    animateSeverityArrow(false)
                    false
                }
                else -> false
            }
        }
        // Returning false lets the view's own touch and click handling still run.
        return false
    }
}
