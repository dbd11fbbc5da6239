/*
 * Sends media again in the background after an earlier send has failed. Each run calls
 * apiEventMediaSend on the ECSDKHelper singleton and turns its listener callbacks into the future
 * that WorkManager waits on. Success completes the work. An error asks WorkManager for another run
 * until the attempt limit is passed, and then the work fails. ECMediaSendWorker enqueues this
 * worker when its own send errors.
 */
package com.dorrono.ecsdk.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.google.common.util.concurrent.ListenableFuture;

import timber.log.Timber;

public class ECMediaSendOfflineWorker extends ListenableWorker {
    /**
     * Errors seen over the runs of this work, compared against 3 in onAPIError.
     */
    private int retryCount = 0;

    public ECMediaSendOfflineWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    // The future stays pending until onAPICompleted or onAPIError sets the
                    // completer, so the work counts as running for the whole API call.
                    ECSDKHelper.getInstance().apiEventMediaSend(getApplicationContext(), new ECAPIListener<ECMediaData>() {

                        @Override
                        public void onAPICompleted(ECMediaData media) {
                            completer.set(Result.success());
                        }

                        @Override
                        public void onAPIError(ECError error) {
                            Timber.e("Send Offline Media: %s", error.errorMessage);
                            // getRunAttemptCount is 0 on the first run, so the first three runs
                            // give 1, 2 and 3 and return retry; the fourth run gives 4, which
                            // passes the limit and ends the work.
                            retryCount = getRunAttemptCount() + 1;
                            if (retryCount > 3) {
                                if (error != null && error.mException != null) {
                                    // A future that fails with the attached exception ends the
                                    // work as failed instead of retrying it; without an exception
                                    // the run reports a plain failure.
                                    completer.setException(error.mException);
                                } else {
                                    completer.set(Result.failure());
                                }
                            } else {
                                // Retry leaves the timing to WorkManager, which waits out the
                                // backoff set on the request before the next run.
                                completer.set(Result.retry());
                            }
                        }

                        // Progress is ignored; the work reports only how the send ended.
                        @Override
                        public void onAPIProgress(long total, long current) {

                        }

                    });

                    // This value is used for debugging purposes.  If you see this
                    // message in logs, you know that this was the future that was
                    // returned from startWork();
                    return "ECMediaSend.load operation";
                });
    }

}
