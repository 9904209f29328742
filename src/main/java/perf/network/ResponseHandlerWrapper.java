/*
 * Wraps an Apache ResponseHandler so that, when a response arrives, its completion time, status
 * code, length and content type are written into a shared NetworkRequestMetricBuilder before the
 * original handler runs; whatever the delegate returns is passed back unchanged.
 */
package perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;
import com.google.firebase.perf.util.Timer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public final class ResponseHandlerWrapper<T> implements ResponseHandler<T> {
    public final ResponseHandler<? extends T> delegate;
    public final Timer timer;
    public final NetworkRequestMetricBuilder metric;

    public ResponseHandlerWrapper(ResponseHandler<? extends T> responseHandler, Timer timer, NetworkRequestMetricBuilder metric) {
        this.delegate = responseHandler;
        this.timer = timer;
        this.metric = metric;
    }

    @Override
    public final T handleResponse(HttpResponse httpResponse) throws IOException {
        NetworkRequestMetricBuilder metric = this.metric;
        metric.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
        metric.setHttpResponseCode(httpResponse.getStatusLine().getStatusCode());
        Long contentLength = NetworkRequestMetricBuilderUtil.getApacheHttpMessageContentLength(httpResponse);
        if (contentLength != null) {
            metric.setResponsePayloadBytes(contentLength.longValue());
        }
        String contentType = NetworkRequestMetricBuilderUtil.getApacheHttpResponseContentType(httpResponse);
        if (contentType != null) {
            metric.setResponseContentType(contentType);
        }
        // build() runs before the delegate, so an exception thrown by the delegate leaves the
        // metric already finished.
        metric.build();
        return this.delegate.handleResponse(httpResponse);
    }
}
