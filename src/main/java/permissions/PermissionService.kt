package permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Checks and requests the runtime permissions the app's features need. */
class PermissionService(val context: Context) {

    companion object {
        /** Request code of [requestCameraPermission]. */
        const val REQUEST_CAMERA = 103
        /** Request code of [requestFilePermissions]. */
        const val REQUEST_FILES = 104
        /** Request code of [requestGalleryPermission]. */
        const val REQUEST_GALLERY = 105
        /** Request code of [requestCallPermissions]. */
        const val REQUEST_CALL = 107
    }

    /** Set while a permission rationale is on screen. */
    var rationaleShown = false

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun callPermissions() =
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)

    /** Write access to shared storage; from Android 13 none is needed. */
    private fun filePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) emptyArray()
        else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun cameraPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)

    fun galleryPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    fun hasCameraPermission(): Boolean = isGranted(Manifest.permission.CAMERA)

    /** A voice call needs the microphone. */
    fun hasCallPermissions(): Boolean = isGranted(Manifest.permission.RECORD_AUDIO)

    /** A video call, and capturing video, need the microphone and the camera; a call listens to the phone's state too. */
    fun hasAllCallPermissions(): Boolean = callPermissions().all { isGranted(it) }

    fun hasPhoneStatePermission(): Boolean = isGranted(Manifest.permission.READ_PHONE_STATE)

    fun hasGalleryPermission(): Boolean = galleryPermissions().all { isGranted(it) }

    fun hasFilePermissions(): Boolean = filePermissions().all { isGranted(it) }

    fun requestCameraPermission(activity: Activity) =
        ActivityCompat.requestPermissions(activity, cameraPermissions(), REQUEST_CAMERA)

    fun requestCallPermissions(activity: Activity) =
        ActivityCompat.requestPermissions(activity, callPermissions(), REQUEST_CALL)

    fun requestGalleryPermission(activity: Activity) =
        ActivityCompat.requestPermissions(activity, galleryPermissions(), REQUEST_GALLERY)

    fun requestFilePermissions(activity: Activity) {
        val permissions = filePermissions()
        if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(activity, permissions, REQUEST_FILES)
    }
}
