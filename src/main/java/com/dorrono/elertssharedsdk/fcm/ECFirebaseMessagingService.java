package com.dorrono.elertssharedsdk.fcm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.workers.ECMessageListWorker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import timber.log.Timber;

public class ECFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Timber.d("Firebase token refreshed");
        // Every refreshed token is forwarded to the server. No local copy is checked first.
        ECNotificationUtils.sendTokenToServer(this, token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();


        // Only messages with a data payload start a refresh. Notification-only messages with empty
        // data do nothing here.
        if (!data.isEmpty()) {
            Timber.d("Received: %s", data.get("msg"));

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // Each message enqueues its own one-time worker. It waits for a network connection,
            // and repeated messages are not merged.
            OneTimeWorkRequest messageListRequest =
                    new OneTimeWorkRequest.Builder(ECMessageListWorker.class)
                            .setConstraints(constraints)
                            .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(messageListRequest);
            Timber.d("Starting Message List Service");
        }
    }

    /**
     * This fetches the current token and sends it to the server. A failure is only logged and is
     * not retried here.
     */
    public static void registerFCM(final Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Timber.log(Log.ERROR, "getInstanceId failed" + task.getException());
                            return;
                        }

                        // Get new registration token
                        String token = task.getResult();
                        ECNotificationUtils.sendTokenToServer(context, token);
                        Timber.d("Firebase token received");

                    }
                });

    }
}
