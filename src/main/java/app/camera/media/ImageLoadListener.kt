/*
 * Reacts to a Glide image load on the camera screen: a successful load shows the send button,
 * while a failure only logs the exception message.
 */
package app.camera.media

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenvotor.saltim.media.camera.CameraActivity
import timber.log.Timber

class ImageLoadListener(val activity: CameraActivity) :
    RequestListener<Drawable> {

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        activity.sendButton.visibility = View.VISIBLE
        // Returning false lets Glide still hand the drawable to its target as usual.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        Timber.e  (e?.message ?: "No exception detail")
        // Returning false leaves failure handling to Glide's normal error path.
        return false
    }
}
