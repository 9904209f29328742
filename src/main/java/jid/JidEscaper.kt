package jid

import org.jxmpp.util.XmppStringUtils

/** XEP-0106 JID escaping of local parts ("\40" stands for "@"). */
object JidEscaper {

    @JvmStatic
    fun unescape(escaped: String): String = XmppStringUtils.unescapeLocalpart(escaped)
}
