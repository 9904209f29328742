/*
 * Stand-in for Firebase Performance's NetworkRequestMetric (com.google.firebase:firebase-perf, not served; a
 * protobuf message there): the record of one HTTP request. A plain immutable value with the library's builder
 * style (newBuilder()...build()); only the fields the app's network wrappers fill.
 */
package com.google.firebase.perf.v1;

public final class NetworkRequestMetric {
    private final String url;
    private final String httpMethod;
    private final int httpResponseCode;
    private final long requestPayloadBytes;
    private final long responsePayloadBytes;
    private final String responseContentType;
    private final long clientStartTimeUs;
    private final long timeToRequestCompletedUs;
    private final long timeToResponseInitiatedUs;
    private final long timeToResponseCompletedUs;
    private final boolean clientError;

    private NetworkRequestMetric(Builder b) {
        url = b.url;
        httpMethod = b.httpMethod;
        httpResponseCode = b.httpResponseCode;
        requestPayloadBytes = b.requestPayloadBytes;
        responsePayloadBytes = b.responsePayloadBytes;
        responseContentType = b.responseContentType;
        clientStartTimeUs = b.clientStartTimeUs;
        timeToRequestCompletedUs = b.timeToRequestCompletedUs;
        timeToResponseInitiatedUs = b.timeToResponseInitiatedUs;
        timeToResponseCompletedUs = b.timeToResponseCompletedUs;
        clientError = b.clientError;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Unset string fields give null in this stub, whereas the library's protobuf getters give an
     * empty string.
     */
    public String getUrl() { return url; }
    public String getHttpMethod() { return httpMethod; }
    /**
     * A code counts as present only when it is nonzero here; in the library, protobuf's has-method
     * tracks whether the field was set, so an explicit 0 would read as present there.
     */
    public boolean hasHttpResponseCode() { return httpResponseCode != 0; }
    public int getHttpResponseCode() { return httpResponseCode; }
    public long getRequestPayloadBytes() { return requestPayloadBytes; }
    public long getResponsePayloadBytes() { return responsePayloadBytes; }
    public String getResponseContentType() { return responseContentType; }
    public long getClientStartTimeUs() { return clientStartTimeUs; }
    public long getTimeToRequestCompletedUs() { return timeToRequestCompletedUs; }
    public long getTimeToResponseInitiatedUs() { return timeToResponseInitiatedUs; }
    public long getTimeToResponseCompletedUs() { return timeToResponseCompletedUs; }
    public boolean hasNetworkClientErrorReason() { return clientError; }

    @Override
    public String toString() {
        return httpMethod + " " + url + " -> " + httpResponseCode + " (" + responsePayloadBytes + " bytes, "
                + responseContentType + ", start " + clientStartTimeUs + " us, response after "
                + timeToResponseInitiatedUs + " us, done after " + timeToResponseCompletedUs + " us"
                + (clientError ? ", client error" : "") + ")";
    }

    public static final class Builder {
        private String url;
        private String httpMethod;
        private int httpResponseCode;
        private long requestPayloadBytes;
        private long responsePayloadBytes;
        private String responseContentType;
        private long clientStartTimeUs;
        private long timeToRequestCompletedUs;
        private long timeToResponseInitiatedUs;
        private long timeToResponseCompletedUs;
        private boolean clientError;

        private Builder() {
        }

        public Builder setUrl(String value) { url = value; return this; }
        public Builder setHttpMethod(String value) { httpMethod = value; return this; }
        public Builder setHttpResponseCode(int value) { httpResponseCode = value; return this; }
        public boolean hasHttpResponseCode() { return httpResponseCode != 0; }
        public Builder setRequestPayloadBytes(long value) { requestPayloadBytes = value; return this; }
        public Builder setResponsePayloadBytes(long value) { responsePayloadBytes = value; return this; }
        public Builder setResponseContentType(String value) { responseContentType = value; return this; }
        public Builder setClientStartTimeUs(long value) { clientStartTimeUs = value; return this; }
        public Builder setTimeToRequestCompletedUs(long value) { timeToRequestCompletedUs = value; return this; }
        public Builder setTimeToResponseInitiatedUs(long value) { timeToResponseInitiatedUs = value; return this; }
        public long getTimeToResponseInitiatedUs() { return timeToResponseInitiatedUs; }
        public Builder setTimeToResponseCompletedUs(long value) { timeToResponseCompletedUs = value; return this; }
        /**
         * Here this is only a flag, and the setter takes no argument; the library's setter takes a
         * NetworkClientErrorReason enum value.
         */
        public Builder setNetworkClientErrorReason() { clientError = true; return this; }

        public NetworkRequestMetric build() {
            return new NetworkRequestMetric(this);
        }
    }
}
