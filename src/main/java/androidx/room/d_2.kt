/*
 * Dispatches small jobs by kind. Kind 2 scrolls the group info media feed to the top, and kind 3
 * enables the post button. Kind 4 loads a BroadcastMessage by the view model's broadcastId, asks
 * the API for its stats by group jid and correlation id, and parses the delivered, sent and read
 * totals. It then posts the result and clears isUpdating. Any other kind returns a texture frame
 * to the SurfaceTextureHelper.
 */
package androidx.room

import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.broadcast.BroadcastNotifier
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DaoProvider
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.activities.NewBroadcastPostActivity
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.SurfaceTextureHelper
import timber.log.Timber

class d_2(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // Kinds 0 and 1 were lambdas of Room (MultiInstanceInvalidationClient) and Material (BottomAppBar),
            // whose internals no served version exposes; the libraries run their own, the app never builds these.
            0, 1 -> throw UnsupportedOperationException("Library lambda $kind is not part of the app")
            2 -> (target as GroupInfoActivity).mediaFeedRecycler.smoothScrollToPosition(0)
            3 -> {
                val activity = target as NewBroadcastPostActivity
                activity.postButton.isEnabled = true
            }
            4 -> {
                val entryPoint = target as BroadcastInfoViewModel
                Timber.i("Getting bc stats", *arrayOfNulls(0))
                // stats stays null after an unsuccessful response, a JSON error or an IOException,
                // so observers then receive null.
                var stats: BroadcastNotifier.BroadcastStats? = null
                // The cast is to a non-null type, so a missing row makes it throw before anything
                // is posted.
                val broadcast = DaoProvider
                    .getBroadcastMessageDao()
                    .load(entryPoint.broadcastId) as BroadcastMessage
                try {
                    val response = ApiUtils.apiGetStatsFor(
                        broadcast.groupJid,
                        broadcast.correlationId
                    )
                    if (response.isSuccessful) {
                        val body = response.body!!
                        // string() reads the whole body into memory and consumes it.
                        val bodyText = body.string()
                        try {
                            val json = JSONObject(bodyText)
                            // The arguments go in the order delivered, sent, read. getInt throws
                            // JSONException when a key is missing or not numeric, and that
                            // exception is caught below.
                            stats = BroadcastNotifier.BroadcastStats(
                                json.getInt("delivered_total"),
                                json.getInt("sent_total"),
                                json.getInt("read_total")
                            )
                        } catch (e: JSONException) {
                            Timber.e(e)
                        }
                    } else {
                        Timber.d(
                            "Failed to get stats for channel id: " + broadcast.groupJid
                                    + " and capId: " + broadcast.correlationId
                                    + " msg: " + response.message
                                    + " code: " + response.code,
                            *arrayOfNulls(0)
                        )
                        // On failure the body is closed without being read, which releases the
                        // response.
                        response.body?.close()
                    }
                } catch (e: IOException) {
                    Timber.e(e)
                }
                // postValue may be called from any thread. stats is posted before isUpdating is
                // cleared.
                entryPoint.stats.postValue(stats)
                Timber.i("Got bc stats", *arrayOfNulls(0))
                entryPoint.isUpdating.postValue(false)
            }
            else -> (target as SurfaceTextureHelper).returnTextureFrame()
        }
    }
}
