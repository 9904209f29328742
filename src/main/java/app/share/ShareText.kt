package app.share

import android.content.Context
import android.content.Intent

/**
 * Offers the text to the apps that take plain text (the system share sheet).
 */
fun Context.shareText(text: String?) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(send, null))
}
