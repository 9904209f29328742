package chat.helpers

/**
 * True for ids starting with "gchat" and for any id with no "@" at all.
 */
object JidUtils
{
    fun isOneToOneJid(jid: String): Boolean
    {
        return jid.startsWith("gchat") || !jid.contains("@")
    }
}
