package app.attachments

import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan

/** Text helpers for message bodies. */
class TextUtilsService {

    /** The text with every emoji shrunk to the size of the letters around it. */
    fun makeEmojiSmall(text: CharSequence?): SpannableString {
        val span = SpannableString(text ?: "")
        var i = 0
        while (i < span.length) {
            val codePoint = Character.codePointAt(span, i)
            val length = Character.charCount(codePoint)
            if (isEmoji(codePoint)) {
                span.setSpan(RelativeSizeSpan(EMOJI_SCALE), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            i += length
        }
        return span
    }

    private fun isEmoji(codePoint: Int): Boolean =
        codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF || codePoint in 0x2B00..0x2BFF

    private companion object {
        const val EMOJI_SCALE = 0.8f
    }
}
