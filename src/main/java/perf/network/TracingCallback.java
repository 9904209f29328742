/*
 * Wraps an OkHttp Callback to time one asynchronous call. The constructor creates a fresh metric
 * builder and keeps the caller's start time and timer; onFailure fills URL, method and timings
 * itself and logs the metric as an error, while onResponse hands the response to
 * FirebasePerfOkHttpClient.sendNetworkMetric. Both then forward to the wrapped callback.
 */
package perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.util.Timer;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

public final class TracingCallback implements Callback {
    public final Callback delegate;
    public final NetworkRequestMetricBuilder metric;
    public final long startTime;
    public final Timer timer;

    public TracingCallback(Callback callback, TransportManager configResolver, Timer timer, long startTime) {
        this.delegate = callback;
        metric = new NetworkRequestMetricBuilder(configResolver);
        this.startTime = startTime;
        this.timer = timer;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // The cast requires the call to be a RealCall; any other Call type throws
        // ClassCastException before the delegate is notified.
        RealCall realCall = (RealCall) call;
        Request request = realCall.request();
        NetworkRequestMetricBuilder metric = this.metric;
        if (request != null) {
            HttpUrl httpUrl = request.url();
            if (httpUrl != null) {
                URL aUrl = httpUrl.url();
                metric.setUrl(aUrl.toString());
            }
            if (request.method() != null) {
                metric.setHttpMethod(request.method());
            }
        }
        // Start time is the value captured when the callback was built, not a timer reading.
        metric.setRequestStartTimeMicros(this.startTime);
        metric.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
        NetworkRequestMetricBuilderUtil.logError(metric);
        this.delegate.onFailure(realCall, e);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // End time is read before the delegate runs, so the delegate's own work is not counted.
        long endTime = timer.getDurationMicros();
        FirebasePerfOkHttpClient.sendNetworkMetric(response, metric, startTime, endTime);
        delegate.onResponse(call, response);
    }
}
