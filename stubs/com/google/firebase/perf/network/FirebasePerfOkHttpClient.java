/*
 * Stand-in for Firebase Performance's FirebasePerfOkHttpClient (com.google.firebase:firebase-perf, not served):
 * only sendNetworkMetric, which the app's OkHttp callback wrapper calls (R8 renamed it "a"; package-private in
 * the library, public here so that the wrapper in another package reaches it). It records an OkHttp response
 * (request URL and method, sizes, response code and type, timings) into the builder and builds the metric.
 */
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static void sendNetworkMetric(Response response, NetworkRequestMetricBuilder builder,
            long startTimeMicros, long totalTimeMicros) throws java.io.IOException {
        Request request = response.request();
        if (request == null) {
            return;
        }
        builder.setUrl(request.url().url().toString());
        builder.setHttpMethod(request.method());
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            long length = requestBody.contentLength();
            if (length != -1) builder.setRequestPayloadBytes(length);
        }
        ResponseBody body = response.body();
        if (body != null) {
            long length = body.contentLength();
            if (length != -1) builder.setResponsePayloadBytes(length);
            MediaType type = body.contentType();
            if (type != null) builder.setResponseContentType(type.toString());
        }
        builder.setHttpResponseCode(response.code());
        builder.setRequestStartTimeMicros(startTimeMicros);
        builder.setTimeToResponseCompletedMicros(totalTimeMicros);
        builder.build();
    }
}
