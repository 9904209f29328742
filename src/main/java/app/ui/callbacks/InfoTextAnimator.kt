package app.ui.callbacks

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import com.cascade.secure.R
import com.fenvotor.saltim.ui.activities.PasscodeActivity

/**
 * Enables the sweet info text fading effects whereby the message can be updated smoothly
 *
 * @param activity The [PasscodeActivity] to wrap as the parent of the UI elements being updated
 * @param text The text to be displayed as the UI is updated
 * @param textColor The optional color to color the text - if null the `mainText60` color is used
 */
class InfoTextAnimator(private val activity: PasscodeActivity, private val text: String, private val textColor: Int?) : Runnable {

    override fun run() {
        // Fades out, then fades in, each over 750 ms; fillAfter keeps each animation's final alpha
        // on the view.
        var anim: AlphaAnimation = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 750
            fillAfter = true
        }

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                activity.infoTextView.text = text
                // A null textColor falls back to mainText60, so each update replaces any earlier custom
                // color.
                activity.infoTextView.setTextColor(textColor ?: ContextCompat.getColor(activity, R.color.mainText60))
                anim = AlphaAnimation(0.0f, 1.0f).apply {
                    duration = 750
                    fillAfter = true
                }
                activity.infoTextView.startAnimation(anim)
            }
        })
        activity.infoTextView.startAnimation(anim)
    }

}
