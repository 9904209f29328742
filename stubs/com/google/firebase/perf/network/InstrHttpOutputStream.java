/*
 * Stand-in for Firebase Performance's InstrHttpOutputStream (com.google.firebase:firebase-perf, not served): the
 * request body stream its HttpURLConnection wrapper hands out. It counts the bytes written; close() records the
 * request size and the time the request was complete, and a failed write logs the metric as an error.
 */
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.util.Timer;
import java.io.IOException;
import java.io.OutputStream;

public final class InstrHttpOutputStream extends OutputStream {
    private final OutputStream outputStream;
    private final NetworkRequestMetricBuilder networkMetricBuilder;
    private final Timer timer;
    private long bytesWritten;

    public InstrHttpOutputStream(OutputStream outputStream, NetworkRequestMetricBuilder builder, Timer timer) {
        this.outputStream = outputStream;
        this.networkMetricBuilder = builder;
        this.timer = timer;
    }

    @Override
    public void write(int value) throws IOException {
        try {
            outputStream.write(value);
            bytesWritten++;
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            outputStream.write(buffer, offset, length);
            bytesWritten += length;
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            outputStream.flush();
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        networkMetricBuilder.setRequestPayloadBytes(bytesWritten);
        networkMetricBuilder.setTimeToRequestCompletedMicros(timer.getDurationMicros());
        try {
            outputStream.close();
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    private void fail() {
        networkMetricBuilder.setTimeToResponseCompletedMicros(timer.getDurationMicros());
        NetworkRequestMetricBuilderUtil.logError(networkMetricBuilder);
    }
}
