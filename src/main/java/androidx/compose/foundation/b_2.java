/*
 * Pairs a playback-load event, whose invoke only casts its argument to AnalyticsListener, with two
 * static helpers. One appends a Dp's text form and a suffix to the caller's builder in place. The
 * other draws a line to a point, then a relative vertical line, then closes the path.
 */
package androidx.compose.foundation;

import androidx.compose.ui.graphics.vector.PathBuilder;
import androidx.compose.ui.unit.Dp;

import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class b_2 implements ListenerSet.Event {
    public b_2(AnalyticsListener.EventTime eventInfo, LoadEventInfo loadInfo, MediaLoadData loadData) {
    }

    public static void a(float dpValue, StringBuilder builder, String suffix) {
        builder.append((Object) Dp.toString_impl(dpValue));
        builder.append(suffix);
    }

    public static void b(PathBuilder path, float x, float y, float dy) {
        path.lineTo(x, y);
        path.verticalLineToRelative(dy);
        path.close();
    }

    @Override
    public void invoke(Object obj) {
        // An argument that is not an AnalyticsListener fails here with ClassCastException, and
        // getClass makes a null argument throw NullPointerException.
        AnalyticsListener listener = (AnalyticsListener) obj;
        listener.getClass();
    }
}
