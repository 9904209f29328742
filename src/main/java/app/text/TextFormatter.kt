package app.text

/**
 * Message and post bodies as they are shown.
 */
object TextFormatter {

    /** A shared location travels as a map link at the end of the body ("…maps?q=lat,lng"). */
    private val locationLink = Regex("""\s*https?://\S*maps\?q=-?\d+(\.\d+)?,-?\d+(\.\d+)?\S*""")

    /** The body as shown: a null body shows as empty text, surrounding blank lines are dropped. */
    @JvmStatic
    fun format(text: String?): CharSequence = text?.trim().orEmpty()

    /** The body without its location link, for rows that show the location on a map. */
    @JvmStatic
    fun stripLocation(text: String): String = locationLink.replace(text, "").trim()
}
