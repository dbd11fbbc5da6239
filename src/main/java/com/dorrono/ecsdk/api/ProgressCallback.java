package com.dorrono.ecsdk.api;

/**
 * Reports how much of a response body has been read. contentLength is -1 when unknown.
 */
public interface ProgressCallback {
    void update(long bytesRead, long contentLength, boolean done);
}
