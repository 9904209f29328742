/*
 * Stand-in for WebRTC (org.webrtc, not served): a receiver of video frames (renderers, the app's sinks).
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
