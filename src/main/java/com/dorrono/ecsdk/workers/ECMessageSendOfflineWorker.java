/*
 * Resends events through apiEventSend as background work, enqueued by ECMessageSendWorker under
 * send_offline_reports with a network constraint after a send fails. Each run wraps one send in a
 * future for WorkManager. Success completes it, and errors return retry so that WorkManager runs
 * it again after the request's linear backoff. Once the run passes the attempt limit, the work
 * fails.
 */
package com.dorrono.ecsdk.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import timber.log.Timber;

public class ECMessageSendOfflineWorker extends ListenableWorker {
    /**
     * Overwritten on each error with the current run attempt count plus one, so it holds the
     * number of the run that failed rather than a running total.
     */
    private int retryCount = 0;

    public ECMessageSendOfflineWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        return CallbackToFutureAdapter.getFuture(
                completer -> {
            ECSDKHelper.getInstance().apiEventSend(getApplicationContext(), new ECAPIListener<List<ECEventBaseData>>() {
                @Override
                public void onAPICompleted(List<ECEventBaseData> events) {
                    completer.set(Result.success());
                }

                @Override
                public void onAPIError(ECError e) {
                    Timber.e("Send Offline Message: %s", e.errorMessage);
                    // With the 30-second linear backoff set by ECMessageSendWorker, the runs with
                    // counts 0, 1 and 2 retry after growing waits; the run with count 3 gives 4,
                    // which exceeds 3, so the work stops.
                    retryCount = getRunAttemptCount() + 1;
                    if (retryCount > 3) {
                        if (e != null && e.mException != null) {
                            // The attached exception fails the future and ends the work; without
                            // one the run reports a plain failure.
                            completer.setException(e.mException);
                        } else {
                            completer.set(Result.failure());
                        }
                    } else {
                        completer.set(Result.retry());
                    }
                }

                @Override
                public void onAPIProgress(long total, long current) {

                }
            });

            // This value is used for debugging purposes.  If you see this
                    // message in logs, you know that this was the future that was
                    // returned from startWork();
                    return "ECMessageList.load operation";
                });
    }
}
