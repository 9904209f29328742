package app.gallery

import helpers.CropHelper as ScreenTracker
import androidx.activity.result.ActivityResultCallback
import app.invites.ViewVideoFragment
import com.google.android.exoplayer2.util.Util as m0_2
import com.google.android.exoplayer2.extractor.FlacStreamMetadata as q_2
import timber.log.Timber

class GalleryPermissionHandler(private val owner : Any) : ActivityResultCallback<Map<String, @JvmSuppressWildcards Boolean>>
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

    // Was also ExoPlayer's FLAC seeker lambda (its SeekTimestampConverter): that interface is protected in
    // BinarySearchSeeker, so this class can't implement it and ExoPlayer runs its own.
    fun timeUsToTargetTime(sec: Long): Long {
      val ctx = owner as q_2

      // Worked example: sec 2,000,000 with sampleRate 30 gives 60, which is passed on with 0 and totalSamples - 1.
      val gran = (sec * ctx.sampleRate / 1000000L)
      return m0_2.constrainValue(gran, 0L, ctx.totalSamples - 1L)
  }
}
