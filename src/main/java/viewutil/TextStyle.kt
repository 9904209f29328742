package viewutil

import android.widget.TextView
import app.audio2.MessageStyle
import app.dimens.pxToSp
import com.fenvotor.saltim.SettingsStore

/**
 * With the global font size setting on ("global_font_size_enabled", off by default), the text takes the
 * text size picked for chats, as the app's edit fields do.
 */
fun TextView.applyStyle() {
    if (SettingsStore.getBoolean("global_font_size_enabled", false)) {
        textSize = pxToSp(MessageStyle.MessageStyleHelper.getTextSize())
    }
}
