package perf.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.util.i_2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import httpcall.RealCall;
import httpclient.Call;
import httpclient.Callback;
import httpclient.HttpRequest;
import httpclient.HttpUrl;
import httpclient.Response;
import metrics.NetworkMetricBuilder;
import transport.MetricTransport;

/**
 * Wraps a Callback. Each instance builds its own metric from the given transport and passes every
 * result on to the delegate.
 */
public final class TracingCallback implements Callback {
    public final Callback delegate;
    public final NetworkMetricBuilder metric;
    public final long startTime;
    public final i_2 timer;

    public TracingCallback(Callback callback, MetricTransport configResolver, i_2 timer, long startTime) {
        this.delegate = callback;
        metric = new NetworkMetricBuilder(configResolver);
        this.startTime = startTime;
        this.timer = timer;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Assumes the call is a RealCall. Any other Call type throws ClassCastException.
        RealCall realCall = (RealCall) call;
        HttpRequest request = realCall.request;
        NetworkMetricBuilder metric = this.metric;
        if (request != null) {
            HttpUrl httpUrl = request.url;
            if (httpUrl != null) {
                URL aUrl;
                // A URL string that java.net.URL rejects becomes a RuntimeException, and the
                // delegate's onFailure is then not reached.
                try { aUrl = new URL(httpUrl.url); } catch (MalformedURLException exception) { throw new RuntimeException(exception); }
                metric.setUrl(aUrl.toString());
            }
            if (request.method != null) {
                metric.setMethod(request.method);
            }
        }
        // Uses the start time given at construction, not a reading taken now.
        metric.setRequestStartTime(this.startTime);
        androidx.compose.ui.semantics.a_2.b(this.timer, metric, metric);
        this.delegate.onFailure(realCall, e);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // The end time is read before the delegate runs.
        long endTime = timer.a();
        FirebasePerfOkHttpClient.a(response, metric, startTime, endTime);
        delegate.onResponse(call, response);
    }
}
