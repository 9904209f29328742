package app.gallery

import helpers.CropHelper as ScreenTracker
import androidx.activity.result.ActivityResultCallback
import app.invites.ViewVideoFragment
import e5.m0_2
import s3.a_2
import s3.q_2
import timber.log.Timber

class GalleryPermissionHandler(private val owner : Any) : a_2.d_2, ActivityResultCallback<Map<String, @JvmSuppressWildcards Boolean>>
{
    override fun onActivityResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        val that = owner as ViewVideoFragment
        // An empty result map counts as granted and goes on to share the video.
        if (result.isNotEmpty() && result.containsValue(false)) {
            Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
            ScreenTracker.showMessage(that, "Permission Denied. Cannot continue...")
        } else {
            that.shareVideo()
        }
    }

    override fun a(sec: Long): Long {
      val ctx = owner as q_2

      // Worked example: sec 2,000,000 with e 30 gives 60, which is passed on with 0 and j - 1.
      val gran = (sec * ctx.e / 1000000L)
      return m0_2.h(gran, 0L, ctx.j - 1L)
  }
}
