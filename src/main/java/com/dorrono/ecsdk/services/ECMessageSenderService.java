/*
 * Runs a foreground service that calls ECSDKHelper.apiEventSend in a repeating Handler loop until
 * the service is destroyed. onCreate publishes the static instance, sets shouldRun and moves the
 * service to the foreground with a minimal-importance notification under
 * NOTIFICATION_ID_BACKGROUND. onStartCommand and sendMessages both replace any pending run with an
 * immediate one, and each run reposts itself with a delay based on whether the device is locked
 * and the app is in the background. onDestroy stops the loop, clears the instance and removes the
 * notification.
 */
package com.dorrono.ecsdk.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.R;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECSDKHelper;

import timber.log.Timber;

public class ECMessageSenderService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; callers use getInstance to reach sendMessages,
     * which is only possible while it is non-null.
     */
    private static ECMessageSenderService instance;

    /**
     * Bound to the Looper of the constructing thread, so every run and every sendMessages post
     * executes there.
     */
    private Handler mUpdateHandler = new Handler();

    /**
     * The loop's stop switch: true from onCreate, and set false in onDestroy so a run that is
     * already dequeued neither sends nor reposts.
     */
    private boolean shouldRun = false;

    private final Runnable checkForUpdates = new Runnable() {
        @Override
        public void run() {

            if (!shouldRun) return;

            // Sends with a null listener, so a failed send is not seen here and the next run is
            // scheduled in any case.
            ECSDKHelper.getInstance().apiEventSend(getApplicationContext(), null);
            KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

            // Background and unlocked, or locked: wait BG_SEND_INTERVAL; foreground and unlocked:
            // wait min(120000 ms, interval), e.g. an interval of 30000 gives 30000 and one of
            // 600000 gives 120000.
            if (ECSDK.isInBackground() && !myKM.inKeyguardRestrictedInputMode()) {
                // device is unlocked
                // attempt to send
                mUpdateHandler.postDelayed(checkForUpdates,
                        getApplicationContext().getResources().getInteger(R.integer.BG_SEND_INTERVAL));

            } else if (myKM.inKeyguardRestrictedInputMode()) {
                // device is locked
                // attempt to send
                mUpdateHandler.postDelayed(checkForUpdates,
                        getApplicationContext().getResources().getInteger(R.integer.BG_SEND_INTERVAL));
            } else {
                // foreground
                // continue to send at a faster or the same frequency

                mUpdateHandler.postDelayed(checkForUpdates,
                        Math.min(2 * 60 * 1000, getApplicationContext().getResources().getInteger(R.integer.BG_SEND_INTERVAL)));
            }
        }
    };

    /**
     * True from onCreate until onDestroy runs.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    public static ECMessageSenderService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Published before the notification is built, so getInstance is non-null as soon as
        // creation starts.
        instance = this;
        shouldRun = true;

        // Both branches create the message-sending channel at IMPORTANCE_MIN; below O the compat
        // builder sets PRIORITY_MIN because channel importance only applies from O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ECNotificationUtils.createNotificationChannel(this,
                    getString(R.string.app_name)+" "+getString(R.string.nb_message_sending)
                    ,ECNotificationUtils.NOTIFICATION_MESSAGE_SENDING_BG_CHANNEL_ID,NotificationManager.IMPORTANCE_MIN);
            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.nb_message_sending_background))
                    .setContentText(" ")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setChannelId(channelId)
                    .setSmallIcon(R.drawable.NOTIFICATION_ICON).build();

            // Uses the same id that onDestroy passes to clearNotification.
            startForeground(ECNotificationUtils.NOTIFICATION_ID_BACKGROUND,notification);
        } else {
            String channelId = ECNotificationUtils.createNotificationChannel(this,
                    getString(R.string.app_name)+" "+getString(R.string.nb_message_sending)
                    ,ECNotificationUtils.NOTIFICATION_MESSAGE_SENDING_BG_CHANNEL_ID,NotificationManager.IMPORTANCE_MIN);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.nb_message_sending_background))
                    .setContentText(" ")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setChannelId(channelId)
                    .setSmallIcon(R.drawable.NOTIFICATION_ICON).build();

            startForeground(ECNotificationUtils.NOTIFICATION_ID_BACKGROUND,notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        shouldRun = true;

        // START_STICKY recreation also comes through here and restarts the loop; the intent is
        // never read. A pending run is replaced, so a repeated start keeps one loop.
        mUpdateHandler.removeCallbacks(checkForUpdates);
        // A zero delay runs the first send on the next pass of the handler's loop rather than
        // inside onStartCommand.
        mUpdateHandler.postDelayed(checkForUpdates, 0);

        return START_STICKY;
    }

    /**
     * Posts an immediate run for callers holding getInstance(). It replaces any pending run and
     * reschedules itself, so the service keeps one loop.
     */
    public void sendMessages() {
        // Handler posts may come from any thread, but the run itself still executes on the thread
        // the service was constructed on.
        mUpdateHandler.removeCallbacks(checkForUpdates);
        mUpdateHandler.postDelayed(checkForUpdates, 0);
    }

    @Override
    public void onDestroy() {
        // removeCallbacks drops the pending post of the runnable before the flag is cleared.
        mUpdateHandler.removeCallbacks(this.checkForUpdates);
        // Covers a run that was already dequeued when removeCallbacks ran: that run returns at the
        // shouldRun check.
        shouldRun = false;
        instance = null;
        Timber.d( "End Message Sending Service");
        // Removes the foreground notification by the id given to startForeground in onCreate.
        ECNotificationUtils.clearNotification(getApplicationContext(), ECNotificationUtils.NOTIFICATION_ID_BACKGROUND);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
}
