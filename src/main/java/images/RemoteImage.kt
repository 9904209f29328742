/*
 * Loads a picture for a composable: Glide fetches the bitmap on the IO dispatcher inside
 * produceState, keyed on url, and the resulting Result picks the painter to draw.
 */
package images

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * A picture loaded from url: placeholder while it loads, error when it can't be loaded, fallback
 * when there is no url.
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier,
    placeholder: Painter,
    error: Painter,
    fallback: Painter,
) {
    val context = LocalContext.current
    val state by produceState<Result<Bitmap>?>(initialValue = null, url) {
        // The state outlives a change of url, so it is cleared first; otherwise the previous url's
        // bitmap would stay on screen while the new one loads.
        value = null
        if (url.isNullOrEmpty()) return@produceState
        value = withContext(Dispatchers.IO) {
            // submit().get() blocks until Glide finishes, hence Dispatchers.IO; runCatching turns
            // any load error into a failed Result.
            runCatching { Glide.with(context).asBitmap().load(url).submit().get() }
                .onFailure { Timber.w("Could not load %s: %s", url, it.toString()) }
        }
    }
    val bitmap = state?.getOrNull()
    // A null state means still loading and gets the placeholder; a failed Result gets the error
    // painter.
    when {
        bitmap != null -> Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
        url.isNullOrEmpty() -> Image(fallback, null, modifier)
        state?.isFailure == true -> Image(error, null, modifier)
        else -> Image(placeholder, null, modifier)
    }
}
