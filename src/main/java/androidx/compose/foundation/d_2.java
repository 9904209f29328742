/*
 * Builds a new InspectionCompanion.UninitializedPropertyMapException and returns it without
 * throwing, so the throw is left to the caller.
 */
package androidx.compose.foundation;

import android.view.inspector.InspectionCompanion;

public final class d_2 {
    public static InspectionCompanion.UninitializedPropertyMapException a() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }
}
