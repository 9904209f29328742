/*
 * Makes the same call as e_2 with the last two arguments swapped: flags goes in as the default
 * style attribute, and the default style resource is 0.
 */
package androidx.compose.ui.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class f {
    public static void d(CoordinatorLayout cl, Context context, int[] set, AttributeSet attrs, TypedArray typedArray, int flags) {
        cl.saveAttributeDataForStyleable(context, set, attrs, typedArray, flags, 0);
    }
}
