/*
 * Holds a listener event whose invoke only casts its argument, a helper that folds a list's hash
 * into a running hash, and a helper that draws two absolute lines, closes the path and returns its
 * nodes.
 */
package androidx.compose.ui.graphics;

import androidx.compose.ui.graphics.vector.PathBuilder;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

import java.util.List;

public final class y0_2 implements ListenerSet.Event {
    public y0_2(AnalyticsListener.EventTime eventInfo, boolean enabled) {
    }

    /**
     * An empty list hashes to 1 under the List contract, so initialHash 0 and multiplier 31 give
     * 31.
     */
    public static int a(List list, int initialHash, int multiplier) {
        return (list.hashCode() + initialHash) * multiplier;
    }

    public static List b(PathBuilder path, float x1, float y1, float x2, float y2) {
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        // close draws back to the path's starting point, so a path begun with moveTo ends here as
        // a closed triangle.
        path.close();
        return path.getNodes();
    }

    @Override
    public void invoke(Object obj) {
        AnalyticsListener listener = (AnalyticsListener) obj;
        listener.getClass();
    }
}
