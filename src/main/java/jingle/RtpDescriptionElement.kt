package jingle

/**
 * The RTP description of a Jingle content (urn:xmpp:jingle:apps:rtp:1): the media and its sources.
 */
class RtpDescriptionElement(namespace: String = NAMESPACE) : JingleElement("description", namespace) {
    companion object {
        const val NAMESPACE = "urn:xmpp:jingle:apps:rtp:1"
    }
}
