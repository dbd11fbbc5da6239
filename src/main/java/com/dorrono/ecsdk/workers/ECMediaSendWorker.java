/*
 * Sends media once in the background and, when that send errors, hands the job to
 * ECMediaSendOfflineWorker so it is tried again once a network is available. It uses the same
 * apiEventMediaSend call as the offline worker and completes its future on success. On error it
 * builds a one-time request that needs a network and backs off linearly, and it enqueues that
 * request as unique work. It then ends its own run as failed, so the offline worker handles all
 * retries.
 */
package com.dorrono.ecsdk.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ECMediaSendWorker extends ListenableWorker {

    public ECMediaSendWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(
                completer -> {
                    // The listener completes the future from inside the API callback, so this run
                    // lasts until the send reports success or an error.
                    ECSDKHelper.getInstance().apiEventMediaSend(getApplicationContext(), new ECAPIListener<ECMediaData>() {

                        @Override
                        public void onAPICompleted(ECMediaData media) {
                            completer.set(Result.success());
                        }

                        @Override
                        public void onAPIError(ECError error) {
                            // The error is logged before anything is enqueued, so each failed
                            // first attempt leaves one log line.
                            Timber.e("Send Media: %s", error.errorMessage);
                            // With CONNECTED, WorkManager holds the offline worker until some
                            // network is available, so it does not start while the device is
                            // offline.
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();

                            // The request runs ECMediaSendOfflineWorker, which retries with this
                            // backoff.
                            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(ECMediaSendOfflineWorker.class)
                                    .setConstraints(constraints)
                                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                                    .build();

                            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
                            // With KEEP, a send_offline_media job that is already queued or
                            // running stays in place and this request is dropped, so repeated
                            // failures leave one pending retry chain instead of several.
                            workManager.enqueueUniqueWork("send_offline_media", ExistingWorkPolicy.KEEP, myWorkRequest);
                            // This run never asks for a retry; the offline work is enqueued first,
                            // then the future fails with the exception or completes with failure.
                            if (error != null && error.mException != null) {
                                completer.setException(error.mException);
                            } else {
                                completer.set(Result.failure());
                            }
                        }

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
