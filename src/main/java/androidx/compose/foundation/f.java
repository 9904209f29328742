/*
 * Implements six callback interfaces on one object, and each method forwards to a single helper.
 * JSON reading goes to JsonParsers.parse, the interpolator goes to Transition.a, the double
 * function goes to Rgb.g, and c passes a string to IManageModule.log. b reports the app's target
 * SDK as text, and the listener event only casts its argument. The static d folds a Dp's hash into
 * a running hash.
 */
package androidx.compose.foundation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.JsonReader;

import androidx.compose.ui.graphics.colorspace.DoubleFunction;
import androidx.compose.ui.graphics.colorspace.Rgb;
import androidx.compose.ui.unit.Dp;
import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;

import com.fenvotor.saltim.api.di.IManageModule;

import components.LibraryInfo;
import messages.MessageHub;
import playerevents.PlaybackListener;
import playerutil.ListenerGroup;

import java.io.IOException;

import json.JsonParsers;

public final class f implements DoubleFunction, Interpolator, LibraryInfo.Extractor, JsonParsers.Reader, MessageHub.Receiver, ListenerGroup.Event {
    public f(PlaybackListener.EventInfo eventInfo, int value, long first, long second) {
    }

    /**
     * One step of a hash chain: with a Dp hash of 5, initialHash 10 and multiplier 31, the result
     * is (5 + 10) * 31 = 465. Overflow wraps silently.
     */
    public static int d(float dpValue, int initialHash, int multiplier) {
        return (Dp.hashCode_impl(dpValue) + initialHash) * multiplier;
    }

    @Override
    public Object a(JsonReader jsonReader) throws IOException {
        // Any IOException raised by the parser reaches the caller unchanged.
        return JsonParsers.parse(jsonReader);
    }

    @Override
    public String b(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A missing ApplicationInfo gives an empty string rather than null; otherwise a target SDK
        // of 30 gives "30".
        return applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
    }

    @Override
    public void c(String str) {
        IManageModule.log(str);
    }

    @Override
    public float getInterpolation(float linearFraction) {
        return Transition.a(linearFraction);
    }

    @Override
    public double invoke(double value) {
        return Rgb.g(value);
    }

    @Override
    public void invoke(Object obj) {
        PlaybackListener listener = (PlaybackListener) obj;
        listener.getClass();
    }
}
