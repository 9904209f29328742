/*
 * Runs a permission check, then watches the external images collection and inspects each changed
 * picture. Once start has registered the observer, every change notification with a URI leads to a
 * query of that picture's path, and a match is reported to the listener. The started flag pairs
 * start with stop.
 */
package app.audio2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import timber.log.Timber

/**
 * Notices screenshots while it is started: a new picture in the device's media store whose path
 * names it a screenshot. Reading the media store needs the picture permission; without it the
 * listener is told so once.
 */
class ScreenshotDetector(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onScreenshotTaken(path: String)
        fun onPermissionDenied()
    }

    /**
     * The handler on the main looper makes onChange, and so the query in check, run on the main
     * thread; notifications without a URI are dropped.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            uri?.let { check(it) }
        }
    }

    /**
     * Keeps start from registering twice and stop from unregistering an observer that was never
     * registered.
     */
    private var started = false

    fun start() {
        if (started) return
        // From Android 13 reading images needs READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionDenied()
            return
        }
        // Passing true also delivers changes to single images under the collection, with that
        // image's URI.
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        started = true
    }

    fun stop() {
        if (!started) return
        context.contentResolver.unregisterContentObserver(observer)
        started = false
    }

    private fun check(uri: Uri) {
        @Suppress("DEPRECATION")
        val columns = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME)
        try {
            context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return
                // DATA is used first, then DISPLAY_NAME; if both are null, nothing is reported.
                // For example, "Screenshot_1.png" matches because the match ignores case.
                val path = cursor.getString(0) ?: cursor.getString(1) ?: return
                if (path.contains("screenshot", ignoreCase = true)) listener.onScreenshotTaken(path)
            }
        } catch (e: SecurityException) {
            Timber.w(e, "Can't read the new picture")
        }
    }
}
