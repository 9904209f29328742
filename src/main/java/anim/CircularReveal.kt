package anim

import android.animation.Animator
import android.view.View
import android.view.ViewAnimationUtils

/**
 * A circle that grows (or shrinks) from a point of the view to show (or hide) it.
 */
object CircularReveal {

    @JvmStatic
    fun create(view: View, centerX: Int, centerY: Int, startRadius: Float, endRadius: Float): Animator =
        ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius)
}
