package crop

import android.app.Activity
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.yalantis.ucrop.UCrop

/** Picking, taking and cropping an avatar image. */
object CropHelper {

    /** A launcher that picks an image by MIME type; the callback gets its Uri or null. */
    @JvmStatic
    fun registerPickImage(activity: ComponentActivity, callback: (Uri?) -> Unit): ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { callback(it) }

    /** A launcher that takes a photo into the given Uri; the callback gets whether it did. */
    @JvmStatic
    fun registerTakePicture(activity: ComponentActivity, callback: (Boolean) -> Unit): ActivityResultLauncher<Uri> =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { callback(it) }

    /** Starts a square crop of [source] into [destination], at most 640 by 640 pixels. */
    @JvmStatic
    fun startCrop(activity: Activity, source: Uri, destination: Uri) {
        UCrop.of(source, destination)
            .withAspectRatio(1F, 1F)
            .withMaxResultSize(640, 640)
            .start(activity)
    }
}
