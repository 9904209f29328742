/*
 * Sets the severity arrow's rotation on the broadcast post screen, in degrees, from the value of
 * each animation frame.
 */
package app.ui.callbacks

import android.animation.ValueAnimator
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class SeverityArrowAnimator(
    val activity: NewBroadcastPostActivity
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, such as one made by ValueAnimator.ofFloat, or
        // the cast throws ClassCastException.
        activity.severityArrow.rotation = animation.animatedValue as Float
    }
}
