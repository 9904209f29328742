package utils

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.makeramen.roundedimageview.RoundedImageView

/** Shows a picked avatar (loaded from its uri) in the round avatar view. */
class UriAvatarTarget(view: RoundedImageView) : DrawableImageViewTarget(view) {
    override fun setResource(resource: Drawable?) {
        super.setResource(resource)
        view.visibility = android.view.View.VISIBLE
    }
}
