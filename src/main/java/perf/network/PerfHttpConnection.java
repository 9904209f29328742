package perf.network;

import com.google.firebase.perf.util.i_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import logging.PerfLogger;
import metrics.NetworkMetricBuilder;
import proto.RequestMetric;

/**
 * Wraps one HttpURLConnection and records request and response details into one
 * NetworkMetricBuilder. Every public call is passed on to the wrapped connection.
 */
public final class PerfHttpConnection {
    public static final PerfLogger logger = PerfLogger.getInstance();
    public final HttpURLConnection connection;
    public final NetworkMetricBuilder metric;
    public final i_2 timer;
    /**
     * -1 means not yet recorded. connect() and recordRequestMethod() fill it once, so later calls
     * keep the first value.
     */
    public long connectStartTime = -1;
    /**
     * Stays -1 until the first getResponseCode() or getResponseMessage() call. After that the
     * response start time is not written again.
     */
    public long requestStartTime = -1;

    public PerfHttpConnection(HttpURLConnection httpURLConnection, i_2 timer, NetworkMetricBuilder metric) {
        this.connection = httpURLConnection;
        this.metric = metric;
        this.timer = timer;
        // The URL is taken once, at construction.
        metric.setUrl(httpURLConnection.getURL().toString());
    }

    public final void connect() throws IOException {
        i_2 timer = this.timer;
        NetworkMetricBuilder metric = this.metric;

        // Only the first of connect() or a read method records the request start. Repeated calls
        // keep the earlier value.
        if (this.connectStartTime == -1) {
            timer.d();
            long longClock = timer.c;
            this.connectStartTime = longClock;
            metric.setRequestStartTime(longClock);
        }

        try {
            this.connection.connect();
        } catch (IOException e) {
            // On failure the timer and metric go to a_2.b, and then the same exception is rethrown
            // unchanged.
            androidx.compose.ui.semantics.a_2.b(timer, metric, metric);
            throw e;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        return this.connection.equals(obj);
    }

    public final Object getContent() throws IOException {
        i_2 timer = this.timer;
        recordRequestMethod();
        HttpURLConnection httpURLConnection = this.connection;
        // The response code is read outside the try, so an IOException from this call skips the
        // a_2.b step below.
        int responseCode = httpURLConnection.getResponseCode();
        NetworkMetricBuilder metric = this.metric;
        metric.setResponseCode(responseCode);

        Object content;
        try {
            content = httpURLConnection.getContent();
        } catch (IOException e) {
            androidx.compose.ui.semantics.a_2.b(timer, metric, metric);
            throw e;
        }
        // A stream result is wrapped together with the metric and timer. Any other content is
        // already complete, so its length, completion time and finish() are recorded here.
        if (content instanceof InputStream) {
            metric.setContentType(httpURLConnection.getContentType());
            content = new PerfInputStream((InputStream) content, metric, timer);
        } else {
            metric.setContentType(httpURLConnection.getContentType());
            metric.setContentLength(httpURLConnection.getContentLength());
            metric.setResponseCompletedTime(timer.a());
            metric.finish();
        }

        return content;
    }

    public final Object getContentWithTypes(Class[] classes) throws IOException {
        i_2 timer = this.timer;
        recordRequestMethod();
        HttpURLConnection httpURLConnection = this.connection;
        int responseCode = httpURLConnection.getResponseCode();
        NetworkMetricBuilder metric = this.metric;
        metric.setResponseCode(responseCode);

        Object content;
        try {
            content = httpURLConnection.getContent(classes);
        } catch (IOException e) {
            androidx.compose.ui.semantics.a_2.b(timer, metric, metric);
            throw e;
        }
        // Same stream versus non-stream split as getContent().
        if (content instanceof InputStream) {
            metric.setContentType(httpURLConnection.getContentType());
            content = new PerfInputStream((InputStream) content, metric, timer);
        } else {
            metric.setContentType(httpURLConnection.getContentType());
            metric.setContentLength(httpURLConnection.getContentLength());
            metric.setResponseCompletedTime(timer.a());
            metric.finish();
        }

        return content;
    }

    /**
     * A failure to read the response code is only logged, so this method never throws. A null
     * error stream is returned as null, not wrapped.
     */
    public final InputStream getErrorStream() {
        HttpURLConnection httpURLConnection = this.connection;
        NetworkMetricBuilder metric = this.metric;
        i_2 timer = this.timer;
        recordRequestMethod();

        try {
            metric.setResponseCode(httpURLConnection.getResponseCode());
        } catch (IOException e) {
            logger.log("IOException thrown trying to obtain the response code");
        }

        InputStream errorStream = httpURLConnection.getErrorStream();
        return errorStream != null ? new PerfInputStream(errorStream, metric, timer) : errorStream;
    }

    public final InputStream getInputStream() throws IOException {
        i_2 timer = this.timer;
        recordRequestMethod();
        HttpURLConnection httpURLConnection = this.connection;
        int responseCode = httpURLConnection.getResponseCode();
        NetworkMetricBuilder metric = this.metric;
        metric.setResponseCode(responseCode);
        // The content type is recorded before getInputStream runs, so it is set even when that
        // call throws.
        metric.setContentType(httpURLConnection.getContentType());

        InputStream inputStream;
        try {
            inputStream = httpURLConnection.getInputStream();
            // A null stream is returned as is, without wrapping.
            if (inputStream != null) {
                return new PerfInputStream(inputStream, metric, timer);
            }
        } catch (IOException e) {
            androidx.compose.ui.semantics.a_2.b(timer, metric, metric);
            throw e;
        }

        return inputStream;
    }

    /**
     * recordRequestMethod is not called here, so neither the start time nor the method is recorded
     * by this path.
     */
    public final OutputStream getOutputStream() throws IOException {
        i_2 timer = this.timer;
        NetworkMetricBuilder metric = this.metric;

        try {
            OutputStream outputStream = this.connection.getOutputStream();
            if (outputStream != null) {
                return new PerfOutputStream(outputStream, metric, timer);
            }
            return outputStream;
        } catch (IOException e) {
            androidx.compose.ui.semantics.a_2.b(timer, metric, metric);
            throw e;
        }
    }

    public final int getResponseCode() throws IOException {
        recordRequestMethod();
        // Guarded by requestStartTime, so the response start time is written once, whichever of
        // getResponseCode or getResponseMessage runs first.
        if (this.requestStartTime == -1) {
            i_2 timer = this.timer;
            long clock = timer.a();
            this.requestStartTime = clock;
            // write the response start time into the metric message held by the builder
            this.metric.builder.n();
            RequestMetric.setResponseStartTime((RequestMetric) this.metric.builder.o, clock);
        }

        try {
            int responseCode = this.connection.getResponseCode();
            this.metric.setResponseCode(responseCode);
            return responseCode;
        } catch (IOException e) {
            androidx.compose.ui.semantics.a_2.b(this.timer, this.metric, this.metric);
            throw e;
        }
    }

    public final String getResponseMessage() throws IOException {
        HttpURLConnection httpURLConnection = this.connection;
        recordRequestMethod();
        if (this.requestStartTime == -1) {
            i_2 timer = this.timer;
            long clock = timer.a();
            this.requestStartTime = clock;
            // write the response start time into the metric message held by the builder
            this.metric.builder.n();
            RequestMetric.setResponseStartTime((RequestMetric) this.metric.builder.o, clock);
        }

        try {
            String responseMessage = httpURLConnection.getResponseMessage();
            // The response code is recorded as well, so a caller that reads only the message still
            // fills it in.
            this.metric.setResponseCode(httpURLConnection.getResponseCode());
            return responseMessage;
        } catch (IOException e) {
            androidx.compose.ui.semantics.a_2.b(this.timer, this.metric, this.metric);
            throw e;
        }
    }

    @Override
    public final int hashCode() {
        // Matches the wrapped connection's hash code.
        return this.connection.hashCode();
    }

    public final void recordRequestMethod() {
        if (this.connectStartTime == -1) {
            i_2 timer = this.timer;
            timer.d();
            long longClock = timer.c;
            this.connectStartTime = longClock;
            this.metric.setRequestStartTime(longClock);
        }

        HttpURLConnection httpURLConnection = this.connection;
        String requestMethod = httpURLConnection.getRequestMethod();
        NetworkMetricBuilder metric = this.metric;
        // Fallback when no method is set: POST if output is enabled, otherwise GET.
        if (requestMethod != null) {
            metric.setMethod(requestMethod);
        } else if (httpURLConnection.getDoOutput()) {
            metric.setMethod("POST");
        } else {
            metric.setMethod("GET");
        }
    }

    @Override
    public final String toString() {
        return this.connection.toString();
    }
}
