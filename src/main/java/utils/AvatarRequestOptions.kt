package utils

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** How an avatar picture loads: fresh every time (it may have just been changed), cropped round. */
fun avatarRequestOptions(): RequestOptions =
    RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
