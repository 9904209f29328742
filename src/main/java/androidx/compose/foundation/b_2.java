package androidx.compose.foundation;

import androidx.compose.ui.graphics.vector.PathBuilder;
import androidx.compose.ui.unit.Dp;

import mediaload.LoadData;
import mediaload.LoadInfo;
import playerevents.PlaybackListener;
import playerutil.ListenerGroup;

public final class b_2 implements ListenerGroup.Event {
    public b_2(PlaybackListener.EventInfo eventInfo, LoadInfo loadInfo, LoadData loadData) {
    }

    /**
     * The dp value is appended in Dp's own text form, followed by suffix.
     */
    public static void a(float dpValue, StringBuilder builder, String suffix) {
        builder.append((Object) Dp.toString_impl(dpValue));
        builder.append(suffix);
    }

    /**
     * The first point is absolute and the vertical step is relative to it.
     */
    public static void b(PathBuilder path, float x, float y, float dy) {
        path.lineTo(x, y);
        path.verticalLineToRelative(dy);
        // Closing draws the edge back to the start of the current subpath.
        path.close();
    }

    @Override
    public void invoke(Object obj) {
        PlaybackListener listener = (PlaybackListener) obj;
        // Throws NullPointerException when the listener is null.
        listener.getClass();
    }
}
