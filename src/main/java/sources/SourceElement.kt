package sources

import jingle.JingleElement

/**
 * One media source (SSRC) of an RTP description (urn:xmpp:jingle:apps:rtp:ssma:0); its ssrc-info child names
 * the participant it belongs to.
 */
class SourceElement(namespace: String = NAMESPACE) : JingleElement("source", namespace) {
    companion object {
        const val NAMESPACE = "urn:xmpp:jingle:apps:rtp:ssma:0"
    }
}
