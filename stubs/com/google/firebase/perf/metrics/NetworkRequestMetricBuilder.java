/*
 * Stand-in for Firebase Performance's NetworkRequestMetricBuilder (com.google.firebase:firebase-perf, not
 * served): collects one HTTP request's URL, method, response code, sizes, content type and timings, and build()
 * hands the finished NetworkRequestMetric to the TransportManager once. Only the members the app's network
 * wrappers call (their invented names map as: setMethod = setHttpMethod, setResponseCode = setHttpResponseCode,
 * setContentLength = setResponsePayloadBytes, setContentType = setResponseContentType, setRequestStartTime =
 * setRequestStartTimeMicros, setResponseCompletedTime = setTimeToResponseCompletedMicros, finish = build, and
 * builder.o/RequestMetric.setResponseStartTime = setTimeToResponseInitiatedMicros).
 */
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.v1.NetworkRequestMetric;

public final class NetworkRequestMetricBuilder {
    private final TransportManager transportManager;
    private final NetworkRequestMetric.Builder builder = NetworkRequestMetric.newBuilder();
    private boolean built;

    public NetworkRequestMetricBuilder(TransportManager transportManager) {
        this.transportManager = transportManager;
    }

    public NetworkRequestMetricBuilder setUrl(String url) {
        if (url != null) builder.setUrl(url);
        return this;
    }

    public NetworkRequestMetricBuilder setHttpMethod(String method) {
        if (method != null) builder.setHttpMethod(method.toUpperCase(java.util.Locale.US));
        return this;
    }

    public NetworkRequestMetricBuilder setHttpResponseCode(int code) {
        builder.setHttpResponseCode(code);
        return this;
    }

    public boolean hasHttpResponseCode() {
        return builder.hasHttpResponseCode();
    }

    public NetworkRequestMetricBuilder setRequestPayloadBytes(long bytes) {
        builder.setRequestPayloadBytes(bytes);
        return this;
    }

    public NetworkRequestMetricBuilder setResponsePayloadBytes(long bytes) {
        builder.setResponsePayloadBytes(bytes);
        return this;
    }

    public NetworkRequestMetricBuilder setResponseContentType(String contentType) {
        if (contentType != null) builder.setResponseContentType(contentType);
        return this;
    }

    public NetworkRequestMetricBuilder setRequestStartTimeMicros(long micros) {
        builder.setClientStartTimeUs(micros);
        return this;
    }

    public NetworkRequestMetricBuilder setTimeToRequestCompletedMicros(long micros) {
        builder.setTimeToRequestCompletedUs(micros);
        return this;
    }

    public NetworkRequestMetricBuilder setTimeToResponseInitiatedMicros(long micros) {
        builder.setTimeToResponseInitiatedUs(micros);
        return this;
    }

    public long getTimeToResponseInitiatedMicros() {
        return builder.getTimeToResponseInitiatedUs();
    }

    public NetworkRequestMetricBuilder setTimeToResponseCompletedMicros(long micros) {
        builder.setTimeToResponseCompletedUs(micros);
        return this;
    }

    public NetworkRequestMetricBuilder setNetworkClientErrorReason() {
        builder.setNetworkClientErrorReason();
        return this;
    }

    /** Finishes the metric and logs it; a second call returns a new metric without logging it again. */
    public NetworkRequestMetric build() {
        NetworkRequestMetric metric = builder.build();
        if (!built) {
            built = true;
            transportManager.log(metric);
        }
        return metric;
    }
}
