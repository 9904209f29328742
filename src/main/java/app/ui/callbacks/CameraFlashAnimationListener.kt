/*
 * Turns every camera overlay control to the animator's current angle on each frame.
 */
package app.ui.callbacks

import android.animation.ValueAnimator
import com.fenvotor.saltim.ui.activities.CaptureActivity

/** Triggered when the rotation animator of the flash/switch icons is updated */
class CameraFlashAnimationListener(private val activity: CaptureActivity) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) = with(activity) {
        // The cast requires a float animator, such as ValueAnimator.ofFloat. An int animator would
        // throw ClassCastException here. All seven views get the same angle, so the controls turn
        // together.
        cameraFlashState.rotation = animation.animatedValue as Float
        cameraFlashOn.rotation = animation.animatedValue as Float
        cameraFlashOff.rotation = animation.animatedValue as Float
        cameraFlashAuto.rotation = animation.animatedValue as Float
        cameraDirection.rotation = animation.animatedValue as Float
        cameraSwitchCaptureType.rotation = animation.animatedValue as Float
        videoDuration.rotation = animation.animatedValue as Float
    }
}
