/*
 * Stand-in for WebRTC (org.webrtc, not served): the video decoder factory a PeerConnectionFactory is built
 * with. The stand-in decodes nothing, so there are no members.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
