/*
 * Stand-in for WebRTC (org.webrtc, not served): the video encoder factory a PeerConnectionFactory is built
 * with. The stand-in encodes nothing, so there are no members.
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
