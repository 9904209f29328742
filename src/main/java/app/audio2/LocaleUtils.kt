package app.audio2

import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * Layout direction of the user's language, for the message bubbles that point the other way in
 * right-to-left locales.
 */
object LocaleUtils {

    @JvmStatic
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
