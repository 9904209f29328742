/*
 * Stand-in for WebRTC (org.webrtc, not served): what a VideoCapturer reports to (its VideoSource).
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
