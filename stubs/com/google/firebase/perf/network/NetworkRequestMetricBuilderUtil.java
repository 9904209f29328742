/*
 * Stand-in for Firebase Performance's NetworkRequestMetricBuilderUtil (com.google.firebase:firebase-perf, not
 * served): only logError, which the app's network wrappers reach through an R8 outline
 * (androidx.compose.ui.semantics.a_2.b): a request that failed before any response is marked as a client error,
 * then the metric is built and logged.
 */
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;

public final class NetworkRequestMetricBuilderUtil {
    private NetworkRequestMetricBuilderUtil() {
    }

    public static void logError(NetworkRequestMetricBuilder builder) {
        if (!builder.hasHttpResponseCode()) {
            builder.setNetworkClientErrorReason();
        }
        builder.build();
    }
}
