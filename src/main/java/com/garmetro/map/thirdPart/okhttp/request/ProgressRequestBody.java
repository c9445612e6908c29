/*
 * Wraps another RequestBody to report upload progress. Content type and length come from the
 * wrapped body. writeTo routes the wrapped body's bytes through CountingSink, which calls the
 * listener after each chunk with the running total and the length.
 */
package com.garmetro.map.thirdPart.okhttp.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class ProgressRequestBody extends RequestBody {

    protected RequestBody body;
    protected ProgressListener listener;
    protected CountingSink sink;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public final MediaType contentType() {
        return body.contentType();
    }

    @Override
    public final long contentLength() {
        try {
            // -1 is OkHttp's value for an unknown length, and the listener receives it as
            // contentLength.
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public final void writeTo(BufferedSink bufferedSink) throws IOException {

        // A new CountingSink on each write restarts the count at zero if the body is written
        // again.
        sink = new CountingSink(bufferedSink);
        BufferedSink buffer = Okio.buffer(sink);
        body.writeTo(buffer);
        // Bytes sit in the Okio buffer until flushed; without this the last chunk would not reach
        // the sink or be counted.
        buffer.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public final void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // With a 10000-byte body, after chunks of 8192 and 1808 the listener gets (8192,
            // 10000) and then (10000, 10000).
            listener.onRequestProgress(bytesWritten, contentLength());
        }
    }

    public interface ProgressListener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }
}
