/*
 * Stand-in for WebRTC (org.webrtc, not served): the sending side of one local track added to a PeerConnection.
 */
package org.webrtc;

public class RtpSender {
    private final String id;
    private volatile MediaStreamTrack track;

    RtpSender(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public void dispose() {
    }
}
