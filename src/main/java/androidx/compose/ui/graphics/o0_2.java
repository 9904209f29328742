/*
 * Attaches a LocusId to a shortcut builder through one static call.
 */
package androidx.compose.ui.graphics;

import android.content.LocusId;
import android.content.pm.ShortcutInfo;

public final class o0_2 {
    public static void a(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }
}
