/*
 * Times one HttpURLConnection request and fills a NetworkRequestMetricBuilder as the caller moves
 * through it. The first call to connect() or to any method that runs recordRequestMethod() resets
 * the shared timer and records the request start; getResponseCode() and getResponseMessage() then
 * record when the response was first asked for, and the stream accessors hand the metric and timer
 * to instrumented stream wrappers that continue the timing. An IOException caught in a try block
 * records the elapsed time, logs the metric as an error and is rethrown; getErrorStream only logs
 * instead. The two -1 fields are sentinels that let each start time be recorded once.
 */
package perf.network;

import com.google.firebase.perf.logging.AndroidLogger;
import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.InstrHttpInputStream;
import com.google.firebase.perf.network.InstrHttpOutputStream;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;
import com.google.firebase.perf.util.Timer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Wraps one HttpURLConnection and records request and response details into one
 * NetworkRequestMetricBuilder. Every public call is passed on to the wrapped connection.
 */
public final class PerfHttpConnection {
    /**
     * Shared by all instances; in this class only getErrorStream uses it, for its one error
     * message.
     */
    public static final AndroidLogger logger = AndroidLogger.getInstance();
    public final HttpURLConnection connection;
    public final NetworkRequestMetricBuilder metric;
    public final Timer timer;
    /**
     * -1 means no start recorded yet; connect() and recordRequestMethod() both set it once, so the
     * timer is reset only on the first of those calls. A second reset would shift every later
     * duration.
     */
    public long connectStartTime = -1;
    /**
     * -1 until the first getResponseCode() or getResponseMessage(); then holds the timer's elapsed
     * micros at that moment, e.g. 120000 if the code was asked for 0.12 s after the reset.
     */
    public long requestStartTime = -1;

    /**
     * The URL is recorded immediately, before any connection, so even a request that fails in
     * connect() carries it.
     */
    public PerfHttpConnection(HttpURLConnection httpURLConnection, Timer timer, NetworkRequestMetricBuilder metric) {
        this.connection = httpURLConnection;
        this.metric = metric;
        this.timer = timer;
        metric.setUrl(httpURLConnection.getURL().toString());
    }

    public final void connect() throws IOException {
        Timer timer = this.timer;
        NetworkRequestMetricBuilder metric = this.metric;

        // Same start-time guard as recordRequestMethod(); whichever runs first sets the start, and
        // the other then skips the reset.
        if (this.connectStartTime == -1) {
            timer.reset();
            long longClock = timer.getMicros();
            this.connectStartTime = longClock;
            metric.setRequestStartTimeMicros(longClock);
        }

        try {
            this.connection.connect();
        } catch (IOException e) {
            // On failure the completion time is recorded and the metric logged as an error, and
            // then the same exception is rethrown unchanged.
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(metric);
            throw e;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        return this.connection.equals(obj);
    }

    /**
     * Calls recordRequestMethod() first so the timer is started even if connect() was never
     * called, then records the response code before content is fetched.
     */
    public final Object getContent() throws IOException {
        Timer timer = this.timer;
        recordRequestMethod();
        HttpURLConnection httpURLConnection = this.connection;
        // The response code is read outside the try, so an IOException from this call skips the
        // error logging below.
        int responseCode = httpURLConnection.getResponseCode();
        NetworkRequestMetricBuilder metric = this.metric;
        metric.setHttpResponseCode(responseCode);

        Object content;
        try {
            content = httpURLConnection.getContent();
        } catch (IOException e) {
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(metric);
            throw e;
        }
        // A stream result is wrapped together with the metric and timer. Any other content is
        // already complete, so its length, completion time and build() are recorded here.
        if (content instanceof InputStream) {
            metric.setResponseContentType(httpURLConnection.getContentType());
            content = new InstrHttpInputStream((InputStream) content, metric, timer);
        } else {
            metric.setResponseContentType(httpURLConnection.getContentType());
            // getContentLength() returns -1 when the length is unknown, and that value is recorded
            // as given.
            metric.setResponsePayloadBytes(httpURLConnection.getContentLength());
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            metric.build();
        }

        return content;
    }

    /**
     * Same sequence as getContent(), but passes the preferred classes to the connection's
     * getContent(Class[]); the stream or non-stream split applies to whichever object comes back.
     */
    public final Object getContentWithTypes(Class[] classes) throws IOException {
        Timer timer = this.timer;
        recordRequestMethod();
        HttpURLConnection httpURLConnection = this.connection;
        // Read outside the try, as in getContent(), so a failure here is rethrown without error
        // logging.
        int responseCode = httpURLConnection.getResponseCode();
        NetworkRequestMetricBuilder metric = this.metric;
        metric.setHttpResponseCode(responseCode);

        Object content;
        try {
            content = httpURLConnection.getContent(classes);
        } catch (IOException e) {
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(metric);
            throw e;
        }
        if (content instanceof InputStream) {
            metric.setResponseContentType(httpURLConnection.getContentType());
            content = new InstrHttpInputStream((InputStream) content, metric, timer);
        } else {
            metric.setResponseContentType(httpURLConnection.getContentType());
            metric.setResponsePayloadBytes(httpURLConnection.getContentLength());
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            metric.build();
        }

        return content;
    }

    /**
     * Never throws: a failed response-code read is only logged, and the error stream is still
     * fetched. A null error stream, which HttpURLConnection returns when there is no error body,
     * is passed back unwrapped.
     */
    public final InputStream getErrorStream() {
        HttpURLConnection httpURLConnection = this.connection;
        NetworkRequestMetricBuilder metric = this.metric;
        Timer timer = this.timer;
        recordRequestMethod();

        try {
            metric.setHttpResponseCode(httpURLConnection.getResponseCode());
        } catch (IOException e) {
            logger.error("IOException thrown trying to obtain the response code");
        }

        InputStream errorStream = httpURLConnection.getErrorStream();
        return errorStream != null ? new InstrHttpInputStream(errorStream, metric, timer) : errorStream;
    }

    /**
     * The response code and content type are recorded before the try, so an IOException from
     * either escapes without the error path; only failures of the connection's getInputStream()
     * are logged.
     */
    public final InputStream getInputStream() throws IOException {
        Timer timer = this.timer;
        recordRequestMethod();
        HttpURLConnection httpURLConnection = this.connection;
        int responseCode = httpURLConnection.getResponseCode();
        NetworkRequestMetricBuilder metric = this.metric;
        metric.setHttpResponseCode(responseCode);
        metric.setResponseContentType(httpURLConnection.getContentType());

        InputStream inputStream;
        try {
            inputStream = httpURLConnection.getInputStream();
            // A null stream skips wrapping and falls through to return null.
            if (inputStream != null) {
                return new InstrHttpInputStream(inputStream, metric, timer);
            }
        } catch (IOException e) {
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(metric);
            throw e;
        }

        return inputStream;
    }

    /**
     * Does not call recordRequestMethod(); the returned InstrHttpOutputStream shares this
     * wrapper's metric and timer.
     */
    public final OutputStream getOutputStream() throws IOException {
        Timer timer = this.timer;
        NetworkRequestMetricBuilder metric = this.metric;

        try {
            OutputStream outputStream = this.connection.getOutputStream();
            if (outputStream != null) {
                return new InstrHttpOutputStream(outputStream, metric, timer);
            }
            return outputStream;
        } catch (IOException e) {
            metric.setTimeToResponseCompletedMicros(timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(metric);
            throw e;
        }
    }

    /**
     * After recording the method, stamps time-to-response-initiated only on the first call;
     * repeated calls update the response code but keep the first timestamp.
     */
    public final int getResponseCode() throws IOException {
        recordRequestMethod();
        if (this.requestStartTime == -1) {
            Timer timer = this.timer;
            long clock = timer.getDurationMicros();
            this.requestStartTime = clock;
            // write the response start time into the metric message held by the builder
            this.metric.setTimeToResponseInitiatedMicros(clock);
        }

        try {
            int responseCode = this.connection.getResponseCode();
            this.metric.setHttpResponseCode(responseCode);
            return responseCode;
        } catch (IOException e) {
            this.metric.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metric);
            throw e;
        }
    }

    /**
     * Shares the one-time response-initiated stamp with getResponseCode(), so whichever of the two
     * runs first sets it.
     */
    public final String getResponseMessage() throws IOException {
        HttpURLConnection httpURLConnection = this.connection;
        recordRequestMethod();
        if (this.requestStartTime == -1) {
            Timer timer = this.timer;
            long clock = timer.getDurationMicros();
            this.requestStartTime = clock;
            // write the response start time into the metric message held by the builder
            this.metric.setTimeToResponseInitiatedMicros(clock);
        }

        try {
            String responseMessage = httpURLConnection.getResponseMessage();
            // A second response-code read after the message; both are inside the try, so either
            // failing takes the error path.
            this.metric.setHttpResponseCode(httpURLConnection.getResponseCode());
            return responseMessage;
        } catch (IOException e) {
            this.metric.setTimeToResponseCompletedMicros(this.timer.getDurationMicros());
            NetworkRequestMetricBuilderUtil.logError(this.metric);
            throw e;
        }
    }

    @Override
    public final int hashCode() {
        return this.connection.hashCode();
    }

    /**
     * Starts timing on first use and records the HTTP method. When the connection reports no
     * method, doOutput true selects POST and otherwise GET; for example a connection with
     * setDoOutput(true) and a null method is recorded as POST.
     */
    public final void recordRequestMethod() {
        if (this.connectStartTime == -1) {
            Timer timer = this.timer;
            timer.reset();
            long longClock = timer.getMicros();
            this.connectStartTime = longClock;
            this.metric.setRequestStartTimeMicros(longClock);
        }

        HttpURLConnection httpURLConnection = this.connection;
        String requestMethod = httpURLConnection.getRequestMethod();
        NetworkRequestMetricBuilder metric = this.metric;
        if (requestMethod != null) {
            metric.setHttpMethod(requestMethod);
        } else if (httpURLConnection.getDoOutput()) {
            metric.setHttpMethod("POST");
        } else {
            metric.setHttpMethod("GET");
        }
    }

    @Override
    public final String toString() {
        return this.connection.toString();
    }
}
