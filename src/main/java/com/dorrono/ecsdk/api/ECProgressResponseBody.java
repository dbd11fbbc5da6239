/*
 * Decorates an OkHttp response body so every read from its source reports the running byte count,
 * the declared length and whether the end was reached to a ProgressCallback. The content type and
 * length come from the wrapped body unchanged.
 */
package com.dorrono.ecsdk.api;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a (non-null) response body and reports the bytes read from it to a ProgressCallback.
 */
public class ECProgressResponseBody extends ResponseBody {

    private final ResponseBody mResponseBody;
    private final ProgressCallback mProgressCallback;
    /**
     * Created on the first source() call and reused, so the running total lives in one
     * ForwardingSource.
     */
    private BufferedSource mBufferedSource;

    public ECProgressResponseBody(ResponseBody responseBody, ProgressCallback progressCallback) {
        mResponseBody = responseBody;
        mProgressCallback = progressCallback;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Caching matters: a second wrapper would start its own count at zero.
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(new ForwardingSource(mResponseBody.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the stream and is not added. Example: reads of 8192,
                    // 8192 and 100 bytes on a 16484-byte body report 8192, 16384 and 16484, then
                    // one more update of 16484 with done true.
                    if (bytesRead != -1L) {
                        totalBytesRead += bytesRead;
                    }
                    mProgressCallback.update(totalBytesRead, contentLength(), bytesRead == -1L);
                    return bytesRead;
                }
            });
        }
        return mBufferedSource;
    }
}
