/*
 * Requests HTTP upload slots over an authenticated XMPP connection. requestSlot finds the upload
 * service through service discovery, sends it a SlotRequest get IQ on a new thread and waits for
 * the reply, which SlotProvider parses into a Slot; the provider is registered with Smack when the
 * class is initialized. A granted slot's PUT headers go into a shared map keyed by put url, where
 * the upload later claims them once with takePutHeaders, and its urls go to the listener; any
 * failure reaches the listener as slotDenied instead.
 */
package com.fenvotor.saltim.attachments

import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.xml.XmlPullParser
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jxmpp.jid.DomainBareJid
import timber.log.Timber

/**
 * HTTP File Upload (XEP-0363, urn:xmpp:http:upload:0) over the app's XMPP connection: finds the server's
 * upload service and asks it for a slot, a PUT and a GET url for one file.
 */
class XEP0363(private val connection: XMPPTCPConnection?) {

    /** Asks for a slot on a thread of its own; the listener is told on that thread. */
    @Throws(SmackException.NotConnectedException::class)
    fun requestSlot(filename: String, numBytes: Long, listener: AttachmentEvents.SlotGrantedListener) {
        // Copied to a local so the null and authentication checks smart-cast, and the thread
        // captures that one connection.
        val connection = connection
        if (connection == null || !connection.isAuthenticated) throw SmackException.NotConnectedException()
        Thread({
            try {
                val service = uploadService(connection)
                if (service == null) {
                    listener.slotDenied("No upload service")
                    return@Thread
                }
                val request = SlotRequest(filename, numBytes)
                request.to = service
                // Blocks this thread until the service answers; an error IQ, or no reply within
                // Smack's reply timeout, throws, and the catch turns that into slotDenied.
                val slot = connection.createStanzaCollectorAndSend(request).nextResultOrThrow<Slot>()
                // Stored before the listener hears of the slot, so the headers are already there
                // when the upload asks for them.
                putHeaders[slot.putUrl] = slot.putHeaders
                listener.slotGranted(slot.putUrl, slot.getUrl)
            } catch (e: Exception) {
                Timber.e("Upload slot request failed: $e")
                listener.slotDenied(e.message ?: e.toString())
            }
        }, "xep0363-slot").start()
    }

    /**
     * Discovery stops at the first service with the upload feature and may answer from Smack's
     * cache; the result is null when the server advertises none.
     */
    private fun uploadService(connection: XMPPTCPConnection): DomainBareJid? =
        ServiceDiscoveryManager.getInstanceFor(connection).findServices(NAMESPACE, true, true).firstOrNull()

    /** `<request xmlns="urn:xmpp:http:upload:0" filename="a.jpg" size="1024"/>` */
    private class SlotRequest(val filename: String, val size: Long) : IQ("request", NAMESPACE) {
        init {
            type = Type.get
        }

        override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
            xml.attribute("filename", filename)
            xml.attribute("size", size.toString())
            xml.setEmptyElement()
            return xml
        }
    }

    /** `<slot xmlns="urn:xmpp:http:upload:0"><put url="..."><header name="...">...</header></put><get url="..."/></slot>` */
    class Slot(val putUrl: String, val getUrl: String, val putHeaders: Map<String, String> = emptyMap()) : IQ("slot", NAMESPACE) {
        /**
         * Writes only the two urls; the PUT headers are not serialized.
         */
        override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
            xml.rightAngleBracket()
            xml.halfOpenElement("put").attribute("url", putUrl).closeEmptyElement()
            xml.halfOpenElement("get").attribute("url", getUrl).closeEmptyElement()
            return xml
        }
    }

    class SlotProvider : IQProvider<Slot>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): Slot {
            var put = ""
            var get = ""
            val headers = HashMap<String, String>()
            // Reads events until the end tag at the starting depth, which closes the slot; a url
            // missing from put or get stays an empty string, and a repeated header name keeps its
            // last value.
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.Event.START_ELEMENT) {
                    when (parser.name) {
                        "put" -> put = parser.getAttributeValue("url") ?: ""
                        "get" -> get = parser.getAttributeValue("url") ?: ""
                        // Only these may go with the PUT (XEP-0363 §5); others are ignored.
                        "header" -> parser.getAttributeValue("name")?.takeIf { it in PUT_HEADERS }
                            ?.let { headers[it] = parser.nextText().trim() }
                    }
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth) {
                    return Slot(put, get, headers)
                }
            }
        }
    }

    companion object {
        const val NAMESPACE = "urn:xmpp:http:upload:0"
        private val PUT_HEADERS = setOf("Authorization", "Cookie", "Expires")

        /** The headers each granted slot's PUT must carry, by put url; the upload takes them. */
        private val putHeaders = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()

        /**
         * Removes the entry, so a second call for the same url, or a call for a url never granted,
         * returns an empty map.
         */
        fun takePutHeaders(putUrl: String): Map<String, String> = putHeaders.remove(putUrl) ?: emptyMap()

        /**
         * Runs when the class is initialized, so Smack has the slot reply parser before any
         * request can be sent.
         */
        init {
            ProviderManager.addIQProvider("slot", NAMESPACE, SlotProvider())
        }
    }
}
