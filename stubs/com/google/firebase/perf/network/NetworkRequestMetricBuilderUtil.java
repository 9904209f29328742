/*
 * Stand-in for Firebase Performance's NetworkRequestMetricBuilderUtil (com.google.firebase:firebase-perf, not
 * served): logError, which the app's network wrappers call (in the first commit through an R8 outline,
 * androidx.compose.ui.semantics.a_2.b): a request that failed before any response is marked as a client error,
 * then the metric is built and logged; and the two Apache HTTP header readers of its response handler wrapper.
 */
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

public final class NetworkRequestMetricBuilderUtil {
    private NetworkRequestMetricBuilderUtil() {
    }

    public static void logError(NetworkRequestMetricBuilder builder) {
        if (!builder.hasHttpResponseCode()) {
            builder.setNetworkClientErrorReason();
        }
        builder.build();
    }

    /** The content-length header as a number, or null when it is missing or not a number. */
    public static Long getApacheHttpMessageContentLength(HttpMessage message) {
        Header header = message.getFirstHeader("content-length");
        if (header == null) {
            return null;
        }
        try {
            return Long.parseLong(header.getValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The content-type header's value, or null when there is none. */
    public static String getApacheHttpResponseContentType(HttpResponse response) {
        Header header = response.getFirstHeader("content-type");
        return header != null ? header.getValue() : null;
    }
}
