/*
 * Holds a listener event whose invoke only casts its argument to AnalyticsListener, and a helper
 * that scales a difference.
 */
package androidx.compose.ui.graphics;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class t0_2 implements ListenerSet.Event {
    public t0_2(AnalyticsListener.EventTime eventInfo, int value) {
    }

    /**
     * For value 2, offset 3, base 10 and scale 0.5, this gives (10 - 2 * 3) * 0.5 = 2.
     */
    public static float a(float value, float offset, float base, float scale) {
        return (base - (value * offset)) * scale;
    }

    @Override
    public void invoke(Object obj) {
        AnalyticsListener listener = (AnalyticsListener) obj;
        listener.getClass();
    }
}
