package com.fenvotor.saltim.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

/**
 * The requests of one activity, fragment or context (see [GlideApp]).
 */
class GlideRequests(private val requestManager: RequestManager) {

    /** A request for model (a file, uri, resource id, bytes or url) as a drawable. */
    fun load(model: Any?): RequestBuilder<Drawable> = requestManager.load(model)
}
