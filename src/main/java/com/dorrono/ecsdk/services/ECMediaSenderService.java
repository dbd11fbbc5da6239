/*
 * Runs a foreground service that calls ECSDKHelper.apiEventMediaSend in a repeating Handler loop
 * until the service is destroyed. onCreate publishes the static instance, sets shouldRun and moves
 * the service to the foreground with a minimal-importance notification. onStartCommand starts the
 * loop, and each run of checkForUpdates reposts itself with a delay chosen from the lock and
 * background state. onDestroy removes the pending post, clears shouldRun and the instance, and
 * clears the notification, so the flag and the single Handler are the state the loop and the
 * lifecycle methods share.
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

public class ECMediaSenderService extends Service {

    /**
     * Static reference set in onCreate and cleared in onDestroy; it is null before the first
     * create and after destroy, which is what isInstanceCreated and getInstance report.
     */
    private static ECMediaSenderService instance;

    /**
     * Bound to the Looper of the thread that constructs the service, so every run of
     * checkForUpdates executes on that thread.
     */
    private final Handler mUpdateHandler = new Handler();

    /**
     * Read by run before any work; when false the run returns without sending or rescheduling,
     * which ends the loop.
     */
    private boolean shouldRun = false;

    private final Runnable checkForUpdates = new Runnable() {
        @Override
        public void run() {

            if (!shouldRun) return;

            // The listener is null, so the result of the send is not observed here and the loop
            // continues whether the send succeeds or fails.
            ECSDKHelper.getInstance().apiEventMediaSend(getApplicationContext(), null);

            KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

            // Three delay cases: background and unlocked, or locked, both wait BG_SEND_INTERVAL;
            // foreground and unlocked waits the smaller of 120000 ms and that interval, e.g. an
            // interval of 300000 gives 120000 while 60000 stays 60000.
            if (ECSDK.isInBackground() && !myKM.inKeyguardRestrictedInputMode()) {
                // device is unlocked... attempt to send
                mUpdateHandler.postDelayed(checkForUpdates,
                        getApplicationContext().getResources().getInteger(R.integer.BG_SEND_INTERVAL));

            } else if (myKM.inKeyguardRestrictedInputMode()) {
                // device is locked... attempt to send
                mUpdateHandler.postDelayed(checkForUpdates,
                        getApplicationContext().getResources().getInteger(R.integer.BG_SEND_INTERVAL));
            } else {
                // app is in the foreground... continue to send at a faster or the same frequency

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

    public static ECMediaSenderService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before the notification work, so getInstance is non-null as soon as creation starts.
        instance = this;
        shouldRun = true;

        // Both branches create the same channel through ECNotificationUtils and post under
        // NOTIFICATION_MEDIA_ID_BACKGROUND; below O the compat builder sets PRIORITY_MIN because
        // channel importance only applies from O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ECNotificationUtils.createNotificationChannel(this,
                    getString(R.string.app_name)+" "+getString(R.string.nb_media_sending)
                    ,ECNotificationUtils.NOTIFICATION_MEDIA_SENDING_BG_CHANNEL_ID,NotificationManager.IMPORTANCE_MIN);
            // Of the two setCategory calls, the later one with CATEGORY_SERVICE is the value the
            // built notification keeps.
            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.nb_media_sending_background))
                    .setContentText(" ")
                    .setCategory(channelId)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.NOTIFICATION_ICON).build();

            // Uses the same id that onDestroy passes to clearNotification.
            startForeground(ECNotificationUtils.NOTIFICATION_MEDIA_ID_BACKGROUND,notification);
        } else {
            String channelId = ECNotificationUtils.createNotificationChannel(this,
                    getString(R.string.app_name)+" "+getString(R.string.nb_media_sending)
                    ,ECNotificationUtils.NOTIFICATION_MEDIA_SENDING_BG_CHANNEL_ID,NotificationManager.IMPORTANCE_MIN);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.nb_media_sending_background))
                    .setContentText(" ")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.NOTIFICATION_ICON).build();

            startForeground(ECNotificationUtils.NOTIFICATION_MEDIA_ID_BACKGROUND,notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        shouldRun = true;

        // Each start command replaces any pending run with a first run 1 s out, so a repeated
        // start keeps one loop. Every run reschedules itself, and removeCallbacks in onDestroy
        // drops the pending post of this runnable.
        mUpdateHandler.removeCallbacks(checkForUpdates);
        mUpdateHandler.postDelayed(checkForUpdates, 1000);

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mUpdateHandler.removeCallbacks(this.checkForUpdates);
        // Cleared after removeCallbacks so a run already dequeued also stops instead of posting
        // again.
        shouldRun = false;
        instance = null;
        Timber.d("End Media Sending Service");
        // Clears the foreground notification by the id given to startForeground in onCreate.
        ECNotificationUtils.clearNotification(getApplicationContext(), ECNotificationUtils.NOTIFICATION_MEDIA_ID_BACKGROUND);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
}
