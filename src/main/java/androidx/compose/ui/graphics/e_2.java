/*
 * Passes styleable attribute data to a CoordinatorLayout. The default style attribute is fixed at
 * 0, and flags goes in as the default style resource.
 */
package androidx.compose.ui.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class e_2 {
    public static void c(CoordinatorLayout cl, Context context, int[] set, AttributeSet attrs, TypedArray typedArray, int flags) {
        cl.saveAttributeDataForStyleable(context, set, attrs, typedArray, 0, flags);
    }
}
