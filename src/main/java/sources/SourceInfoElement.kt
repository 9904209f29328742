package sources

import jingle.JingleElement

/**
 * The owner of a media source: attribute "owner" holds the participant's address ("jvb" for the bridge's own).
 */
class SourceInfoElement(namespace: String = NAMESPACE) : JingleElement("ssrc-info", namespace) {
    companion object {
        const val NAMESPACE = "http://jitsi.org/jitmeet"
    }
}
