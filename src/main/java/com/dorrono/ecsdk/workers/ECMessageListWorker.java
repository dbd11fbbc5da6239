/*
 * Fetches the event list as background work through apiEventList and bridges the listener
 * callbacks into the future that WorkManager waits on. The returned list is not stored here;
 * success only completes the work. Errors ask for a retry until the run-attempt limit is passed,
 * and after that the work fails, with the error's exception when one is attached.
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

public class ECMessageListWorker extends ListenableWorker {
    /**
     * Errors seen over the runs of this work, compared against 3.
     */
    private int retryCount = 0;

    public ECMessageListWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        return CallbackToFutureAdapter.getFuture(
                completer -> {
            ECSDKHelper.getInstance().apiEventList(getApplicationContext(), new ECAPIListener<List<ECEventBaseData>>() {
                @Override
                public void onAPICompleted(List<ECEventBaseData> events) {
                    // The events are not used; only the fact that the call finished decides the
                    // result.
                    completer.set(Result.success());
                }

                @Override
                public void onAPIError(ECError e) {
                    // The run attempt count starts at 0, so runs with counts 0, 1 and 2 give 1 to
                    // 3 and retry, while count 3 gives 4 and ends the work.
                    retryCount = getRunAttemptCount() + 1;
                    if (retryCount > 3) {
                        if (e != null && e.mException != null) {
                            // Failing the future with the exception ends the work as failed, the
                            // same as the failure result in the else branch.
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
