/*
 * Stand-in for WebRTC (org.webrtc, not served; cameras are devices): the Camera2 enumerator, listing one back
 * ("0") and one front ("1") camera whose capturers capture nothing (see StandInCamera).
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends StandInCamera {
    public Camera2Enumerator(Context context) {
        super("0", "1");
    }

    public static boolean isSupported(Context context) {
        return true;
    }
}
