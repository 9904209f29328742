/*
 * When the publish confirmation is accepted, posts the work built from the activity to a new
 * background HandlerThread rather than the UI thread.
 */
package app.ui.callbacks

import android.content.DialogInterface
import android.os.Handler
import android.os.HandlerThread
import androidx.compose.material.ripple.a_2
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity

class BroadcastPostConfirmListener(
    val activity: NewBroadcastPostActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val thread = HandlerThread("post-broadcast")
        thread.start()
        Handler(thread.looper).post(
            a_2(
                activity,
                2
            )
        )
        // quitSafely still delivers messages that are already due, so the work posted just above
        // runs before the thread's looper ends.
        thread.quitSafely()
    }
}
