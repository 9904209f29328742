package app.permissions

import android.Manifest
import android.os.Build

/**
 * The permissions to read the user's pictures and videos: the media permissions from Android 13
 * on, external storage before.
 */
object StoragePermissions {

    @JvmStatic
    fun getPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
}
