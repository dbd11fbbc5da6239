/*
 * Sends events once through apiEventSend as background work and falls back to
 * ECMessageSendOfflineWorker when the send errors. Success completes the future that WorkManager
 * waits on. On error it logs the message and enqueues a one-time offline request that needs a
 * network connection and backs off linearly. It then fails its own run, so retries happen only in
 * the offline worker.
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
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ECMessageSendWorker extends ListenableWorker {

    public ECMessageSendWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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
                    // The returned events are not used; reaching this callback is enough to mark
                    // the work successful.
                    completer.set(Result.success());
                }

                @Override
                public void onAPIError(ECError e) {
                    Timber.e("Send Message: %s", e.errorMessage);

                    // CONNECTED keeps the offline resend waiting until some network is available.
                    Constraints constraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();

                    // LINEAR with a 30-second step makes each retry of the offline worker wait
                    // longer than the one before, growing by 30 seconds each time.
                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(ECMessageSendOfflineWorker.class)
                            .setConstraints(constraints)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                            .build();

                    WorkManager workManager = WorkManager.getInstance(getApplicationContext());
                    // send_offline_reports is a different unique name from the media retry, so a
                    // message retry and a media retry can both be pending; KEEP drops this request
                    // if a send_offline_reports job is already queued or running.
                    workManager.enqueueUniqueWork("send_offline_reports", ExistingWorkPolicy.KEEP, myWorkRequest);
                    // The fallback is already enqueued at this point, so failing this run does not
                    // lose the send.
                    if (e != null && e.mException != null) {
                        completer.setException(e.mException);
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
                    return "ECMessageList.load operation";
                });
    }

}
