package app.camera.media

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.load.engine.GlideException
import com.fenvotor.saltim.media.camera.CameraActivity
import f2.g_2
import g2.i_2
import n1.a_2
import timber.log.Timber

class ImageLoadListener(val activity: CameraActivity) :
    g_2<Drawable> {

    override fun c(resource: Drawable?, model: Any, dataSource: a_2) {
        // The send button is shown once a Drawable resource is delivered here.
        activity.sendButton.visibility = View.VISIBLE
    }

    override fun i(e: GlideException?, target: i_2<Drawable>) {
        // A null exception still logs a fixed message; the send button is not made visible on this
        // path.
        Timber.e  (e?.message ?: "No exception detail")
    }
}
