/*
 * Combines a runtime-error helper, a text transformation that defers to
 * VisualTransformation.Companion.a, and a bundle reader that rebuilds a v_2 from two floats.
 */
package androidx.compose.runtime;

import android.os.Bundle;

import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.input.TransformedText;
import androidx.compose.ui.text.input.VisualTransformation;

import com.google.android.exoplayer2.f;
import com.google.android.exoplayer2.v_2;

import kotlin.KotlinNothingValueException;

public final class b_2 implements VisualTransformation, f.a_2 {
    /**
     * The message is passed to composeRuntimeError first. If that call returns, a new
     * KotlinNothingValueException is handed back for the caller to throw.
     */
    public static KotlinNothingValueException a(String message) {
        ComposerKt.composeRuntimeError(message.toString());
        return new KotlinNothingValueException();
    }

    @Override
    public TransformedText filter(AnnotatedString annotatedString) {
        return VisualTransformation.Companion.a(annotatedString);
    }

    @Override
    public f fromBundle(Bundle bundle) {
        // Each float defaults to 1.0f when its key is absent, so an empty bundle yields new
        // v_2(1.0f, 1.0f).
        float first = bundle.getFloat(v_2.r, 1.0f);
        float second = bundle.getFloat(v_2.s, 1.0f);
        return new v_2(first, second);
    }
}
