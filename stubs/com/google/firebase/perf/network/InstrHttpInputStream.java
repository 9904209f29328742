/*
 * Stand-in for Firebase Performance's InstrHttpInputStream (com.google.firebase:firebase-perf, not served): the
 * response body stream its HttpURLConnection wrapper hands out. It counts the bytes read; at the end of the
 * stream or on close() it records the response size and completion time and builds the metric, and a failed
 * read logs the metric as an error.
 */
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.util.Timer;
import java.io.IOException;
import java.io.InputStream;

public final class InstrHttpInputStream extends InputStream {
    private final InputStream inputStream;
    private final NetworkRequestMetricBuilder networkMetricBuilder;
    private final Timer timer;
    private long bytesRead;
    private boolean finished;

    public InstrHttpInputStream(InputStream inputStream, NetworkRequestMetricBuilder builder, Timer timer) {
        this.inputStream = inputStream;
        this.networkMetricBuilder = builder;
        this.timer = timer;
    }

    @Override
    public int read() throws IOException {
        try {
            // Unlike the library's stream, which notes the time of the first read as the
            // response-initiated time, this stub records no such time; it only counts bytes and,
            // at -1, finishes the metric.
            int value = inputStream.read();
            if (value == -1) {
                finish();
            } else {
                bytesRead++;
            }
            return value;
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int count = inputStream.read(buffer, offset, length);
            if (count == -1) {
                finish();
            } else {
                bytesRead += count;
            }
            return count;
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public long skip(long count) throws IOException {
        try {
            long skipped = inputStream.skip(count);
            bytesRead += skipped;
            return skipped;
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public int available() throws IOException {
        try {
            return inputStream.available();
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        finish();
        try {
            inputStream.close();
        } catch (IOException e) {
            fail();
            throw e;
        }
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        networkMetricBuilder.setResponsePayloadBytes(bytesRead);
        networkMetricBuilder.setTimeToResponseCompletedMicros(timer.getDurationMicros());
        networkMetricBuilder.build();
    }

    private void fail() {
        networkMetricBuilder.setTimeToResponseCompletedMicros(timer.getDurationMicros());
        NetworkRequestMetricBuilderUtil.logError(networkMetricBuilder);
    }
}
