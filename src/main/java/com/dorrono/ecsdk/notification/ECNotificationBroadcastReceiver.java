package com.dorrono.ecsdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.database.ECDatabase;
import com.dorrono.ecsdk.utils.ECNotificationUtils;

import timber.log.Timber;

/**
 * Handles a dismissed event notification ("notification_cancelled") and the Retry action of the
 * "unable to send" notification ("notification_retry").
 */
public class ECNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("notification_cancelled".equals(action)) {
            ECNotificationUtils.cleanupNotification(intent.getIntExtra(ECNotificationUtils.ARG_NOTIFICATION_ID, 0));
        } else if ("notification_retry".equals(action)) {
            Timber.d("Retry sending messages");
            ECNotificationUtils.clearNotification(context, ECNotificationUtils.NOTIFICATION_ID_SEND);
            // Failed messages may have reached the retry limit; re-arm them before the sender looks.
            ECDatabase.resetUnsentMessages(context);
            ECSDK.startMessageSenderService();
        }
    }
}
