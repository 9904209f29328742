/*
 * Mutable nullable text slot; hasText is false for both null and empty.
 */
package chat.helpers

class TextBuffer
{
    var text: String? = null

    fun hasText(): Boolean = !text.isNullOrEmpty()
}
