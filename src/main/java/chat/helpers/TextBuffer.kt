package chat.helpers

class TextBuffer
{
    var text: String? = null

    // False for both a null and an empty string.
    val hasText: Boolean
        get() = !text.isNullOrEmpty()
}
