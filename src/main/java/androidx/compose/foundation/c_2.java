/*
 * Gathers unrelated callbacks on one object: a double function that defers to ColorSpaces.a, a
 * bundle reader that rebuilds a w_2.a_2 from a stored list of integer flags, and a listener event
 * that only casts its argument. Two static helpers sit beside them. One writes a boolean under a
 * key and then returns the properties of the inspector info. The other starts a path at a point
 * and adds a relative horizontal line and a relative vertical line without closing it.
 */
package androidx.compose.foundation;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import androidx.compose.ui.graphics.colorspace.ColorSpaces;
import androidx.compose.ui.graphics.colorspace.DoubleFunction;
import androidx.compose.ui.graphics.vector.PathBuilder;
import androidx.compose.ui.platform.InspectorInfo;
import androidx.compose.ui.platform.ValueElementSequence;

import com.google.android.exoplayer2.w_2;

import playerevents.PlaybackListener;
import playerutil.FlagArray;
import playerutil.ListenerGroup;

import java.util.ArrayList;

public final class c_2 implements DoubleFunction, com.google.android.exoplayer2.f.a_2, ListenerGroup.Event {
    public c_2(PlaybackListener.EventInfo eventInfo, int value) {
    }

    /**
     * The value goes into sequence, but the result is info's properties, so the caller sees the
     * write only if sequence is that same object.
     */
    public static ValueElementSequence a(boolean value, ValueElementSequence sequence, String key, InspectorInfo info) {
        sequence.set(key, value);
        return info.getProperties();
    }

    public static void b(PathBuilder path, float x, float y, float dx, float dy) {
        path.moveTo(x, y);
        path.horizontalLineToRelative(dx);
        path.verticalLineToRelative(dy);
    }

    @Override
    public com.google.android.exoplayer2.f fromBundle(Bundle bundle) {
        w_2.a_2 result;
        ArrayList<Integer> integerArrayList = bundle.getIntegerArrayList(w_2.a_2.p);
        // A bundle without the key yields the shared w_2.a_2.o instance rather than a new object
        // with no flags.
        if (integerArrayList == null) {
            result = w_2.a_2.o;
        } else {
            SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
            for (int i = 0; i < integerArrayList.size(); i++) {
                // Each listed integer becomes a set flag, so [3, 3, 7] gives flags 3 and 7; a
                // repeated value only sets the same key again.
                sparseBooleanArray.append(integerArrayList.get(i).intValue(), true);
            }
            result = new w_2.a_2(new FlagArray(sparseBooleanArray));
        }
        return result;
    }

    @Override
    public double invoke(double value) {
        return ColorSpaces.a(value);
    }

    @Override
    public void invoke(Object obj) {
        PlaybackListener listener = (PlaybackListener) obj;
        listener.getClass();
    }
}
