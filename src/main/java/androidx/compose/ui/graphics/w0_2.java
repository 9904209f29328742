/*
 * Reads the window's rounded corner at position 0 from the insets; the result can be null.
 */
package androidx.compose.ui.graphics;

import android.view.RoundedCorner;
import android.view.WindowInsets;

public final class w0_2 {
    public static RoundedCorner c(WindowInsets insets) {
        return insets.getRoundedCorner(0);
    }
}
