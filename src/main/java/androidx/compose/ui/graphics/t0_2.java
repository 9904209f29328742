package androidx.compose.ui.graphics;

import playerevents.PlaybackListener;
import playerutil.ListenerGroup;

public final class t0_2 implements ListenerGroup.Event {
    public t0_2(PlaybackListener.EventInfo eventInfo, int value) {
    }

    /**
     * For example (10 - 2 * 3) * 0.5 = 2. The multiplication by scale happens after the
     * subtraction.
     */
    public static float a(float value, float offset, float base, float scale) {
        return (base - (value * offset)) * scale;
    }

    @Override
    public void invoke(Object obj) {
        PlaybackListener listener = (PlaybackListener) obj;
        listener.getClass();
    }
}
