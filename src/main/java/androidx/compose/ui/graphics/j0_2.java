/*
 * Turns on a compositing layer with no paint for a RenderNode, and binds a service whose callbacks
 * run on the given executor.
 */
package androidx.compose.ui.graphics;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RenderNode;

import java.util.concurrent.Executor;

public final class j0_2 {
    public static void b(RenderNode node) {
        node.setUseCompositingLayer(true, null);
    }

    /**
     * Reorders the arguments into the bindService overload that takes an executor and returns
     * whether the bind request was accepted.
     */
    public static boolean c(Context context, Intent intent, ServiceConnection conn, int flags, Executor executor) {
        return context.bindService(intent, flags, executor, conn);
    }
}
