package com.dorrono.ecsdk.api;

import com.dorrono.ecsdk.api.model.ECError;

/**
 * Result callback of every API request, called on the main thread.
 */
public interface ECAPIListener<T> {
    void onAPICompleted(T result);

    void onAPIProgress(long current, long total);

    void onAPIError(ECError error);
}
