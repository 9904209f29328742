package utils

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.makeramen.roundedimageview.RoundedImageView

/** Shows a picked avatar (decoded to a bitmap) in the round avatar view. */
class BitmapAvatarTarget(view: RoundedImageView) : DrawableImageViewTarget(view) {
    override fun setResource(resource: Drawable?) {
        super.setResource(resource)
        view.visibility = android.view.View.VISIBLE
    }
}
