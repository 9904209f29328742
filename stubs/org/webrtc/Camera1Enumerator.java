/*
 * Stand-in for WebRTC (org.webrtc, not served; cameras are devices): the Camera1 enumerator, listing one back
 * and one front camera whose capturers capture nothing (see StandInCamera).
 */
package org.webrtc;

public class Camera1Enumerator extends StandInCamera {
    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
        super("Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270");
    }
}
