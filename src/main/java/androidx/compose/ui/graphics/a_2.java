/*
 * Wraps construction of a MediaCodec performance point from width, height and frame rate, for
 * example (1920, 1080, 30).
 */
package androidx.compose.ui.graphics;

import android.media.MediaCodecInfo;

public final class a_2 {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint c(int width, int height, int fps) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps);
    }
}
