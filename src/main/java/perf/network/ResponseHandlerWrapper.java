package perf.network;

import com.google.firebase.perf.util.i_2;

import java.io.IOException;

import metrics.NetworkMetricBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Records the response into the metric and then hands it to the wrapped handler.
 */
public final class ResponseHandlerWrapper<T> implements ResponseHandler<T> {
    public final ResponseHandler<? extends T> delegate;
    public final i_2 timer;
    public final NetworkMetricBuilder metric;

    public ResponseHandlerWrapper(ResponseHandler<? extends T> responseHandler, i_2 timer, NetworkMetricBuilder metric) {
        this.delegate = responseHandler;
        this.timer = timer;
        this.metric = metric;
    }

    @Override
    public final T handleResponse(HttpResponse httpResponse) throws IOException {
        NetworkMetricBuilder metric = this.metric;
        // The completion time is taken before the delegate runs, so the delegate's own handling
        // time is not counted.
        metric.setResponseCompletedTime(this.timer.a());
        metric.setResponseCode(httpResponse.getStatusLine().getStatusCode());
        Long contentLength = HttpResponseInfo.getContentLength(httpResponse);
        if (contentLength != null) {
            metric.setContentLength(contentLength.longValue());
        }
        String contentType = HttpResponseInfo.getContentType(httpResponse);
        if (contentType != null) {
            metric.setContentType(contentType);
        }
        // finish() runs before the delegate, so an exception thrown by the delegate leaves the
        // metric already finished.
        metric.finish();
        return this.delegate.handleResponse(httpResponse);
    }
}
