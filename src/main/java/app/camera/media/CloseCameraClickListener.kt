package app.camera.media

import android.view.View
import com.fenvotor.saltim.media.camera.CameraActivity

/**
 * Closes the camera activity when clicked
 */
class CloseCameraClickListener(val activity: CameraActivity): View.OnClickListener {
    override fun onClick(view: View) {
        // Finishing discards the captured image; no result is set here.
        activity.finish()
    }
}
