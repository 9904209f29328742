package chat.helpers

import jid.JidEscaper
import org.jxmpp.util.XmppStringUtils

/**
 * isOneToOneJid is false for ids starting with "gchat" and for any id with no "@" at all (group ids).
 */
object JidUtils
{
    fun isOneToOneJid(jid: String): Boolean
    {
        return !jid.startsWith("gchat") && jid.contains("@")
    }

    /** The jid without its resource: "alice@example.org/phone" gives "alice@example.org". */
    @JvmStatic
    fun parseBareJid(jid: String): String = XmppStringUtils.parseBareJid(jid)

    /** The part before "@", or "" when there is none. */
    @JvmStatic
    fun parseLocalpart(jid: String): String = XmppStringUtils.parseLocalpart(jid)

    /** A jid as stored in a node or local part ("alice_at_example.org", XEP-0106 escapes) made readable. */
    @JvmStatic
    fun decodeJid(jid: String): String = JidEscaper.unescape(jid).replaceFirst("_at_", "@")
}
