package androidx.compose.animation.core;

import androidx.compose.ui.graphics.vector.PathBuilder;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

import java.util.List;

/**
 * Playback event whose invoke only accepts a AnalyticsListener; the static helpers build strings
 * and vector path segments.
 */
public final class h_2 implements ListenerSet.Event {
    public h_2(AnalyticsListener.EventTime eventInfo, int value) {
    }

    /**
     * With "x", 3 and 'y' this gives "x3y"; ch2 is appended as a character, not as its numeric
     * code.
     */
    public static String a(String str, int index, char ch2) {
        return new StringBuilder(str).append(index).append(ch2).toString();
    }

    /**
     * Adds two relative edges and closes, which makes a triangle from the current point.
     */
    public static List b(PathBuilder path, float dx1, float dy1, float dx2, float dy2) {
        path.lineToRelative(dx1, dy1);
        path.lineToRelative(dx2, dy2);
        path.close();
        // Returns every node in the builder, including any added before this call.
        return path.getNodes();
    }

    @Override
    public void invoke(Object obj) {
        // A non-AnalyticsListener argument fails here with ClassCastException.
        AnalyticsListener listener = (AnalyticsListener) obj;
        // Throws NullPointerException when the listener is null.
        listener.getClass();
    }
}
