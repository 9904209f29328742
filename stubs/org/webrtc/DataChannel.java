/*
 * Stand-in for WebRTC (org.webrtc, not served): only so that PeerConnection.Observer keeps the library's
 * onDataChannel callback. The stand-in never opens a data channel.
 */
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void close() {
    }

    public void dispose() {
    }
}
