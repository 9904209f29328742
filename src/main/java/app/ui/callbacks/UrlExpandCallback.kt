package app.ui.callbacks

import com.fenvotor.saltim.ui.activities.SendFileActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

/**
 * A shared short map link is followed to the address it stands for, so the conversation gets the
 * full map link (whose coordinates the location rows read); the text is then sent to jid. When the
 * link can't be followed, the text goes as it was shared.
 */
class UrlExpandCallback(private val activity: SendFileActivity, private val jid: String, private val last: Boolean) : Callback {

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val expanded = it.request.url.toString()
            val shared = activity.sharedText
            if (shared != null) {
                // The short link is replaced by the address it led to, the rest of the text stays.
                val short = "http" + shared.substringAfter("http").substringBefore(" ")
                activity.sharedText = shared.replace(short, expanded)
            }
        }
        send()
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.w(e, "Could not follow the shared link")
        send()
    }

    private fun send() {
        activity.runOnUiThread {
            activity.sendText(jid)
            if (last) {
                activity.openNextScreen()
            }
        }
    }
}
