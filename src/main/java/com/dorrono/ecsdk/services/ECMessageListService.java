/*
 * Runs a foreground service that fetches the event list once per start command through
 * ECSDKHelper.apiEventList and leaves the foreground half a second after the call reports
 * completion or an error. onCreate publishes the static instance, builds the notification and
 * enters the foreground. onStartCommand rebuilds the notification if it is missing, enters the
 * foreground again and posts one fetch. The fetch does not repost itself, so a later fetch needs
 * another start command. onDestroy clears the instance and the notification through the context
 * saved in onCreate.
 */
package com.dorrono.ecsdk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dorrono.ecsdk.R;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECSDKHelper;

import timber.log.Timber;

public class ECMessageListService extends Service {
    private static ECMessageListService instance;
    /**
     * Bound to the Looper of the constructing thread; the zero-delay post in onStartCommand runs
     * the fetch on a later pass of that loop, not inside onStartCommand.
     */
    private Handler mUpdateHandler = new Handler();
    private Notification notification;
    /**
     * Saved in onCreate and used by endService, stopService and onDestroy to clear the
     * notification; it is null until onCreate has run.
     */
    private Context mCtx;
    private Runnable checkForUpdates = new Runnable() {
        @Override
        public void run() {
            // Both completion and error schedule stopUpdating, so the service leaves the
            // foreground however the fetch ends; progress reports are ignored.
            ECSDKHelper.getInstance().apiEventList(getApplicationContext(), new ECAPIListener() {
                @Override
                public void onAPIProgress(long bytesReceived, long totalBytes) {

                }

                @Override
                public void onAPICompleted(Object object) {
                    // Handler() binds to the Looper of the thread that delivers this callback and
                    // throws if that thread has none.
                    Handler handler = new Handler();
                    handler.postDelayed(stopUpdating, 500);
                }

                @Override
                public void onAPIError(ECError error) {
                    Handler handler = new Handler();
                    handler.postDelayed(stopUpdating, 500);
                }
            });
        }
    };

    /**
     * On O and later this removes the notification and drops the foreground state but leaves the
     * service running; below O it stops the service, which leads to onDestroy.
     */
    private Runnable stopUpdating = () -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    };

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    public static ECMessageListService getInstance() {
        return instance;
    }

    public ECMessageListService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mCtx = this;
        // Published before the foreground call, so getInstance is non-null from the start of
        // creation.
        instance = this;

        createNotification();

        startForeground(ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_ID_BACKGROUND, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The field is normally filled by onCreate; this rebuild covers a start command that finds
        // it null.
        if (notification == null) {
            createNotification();
        }

        // Runs on every start command, which puts the service back into the foreground after
        // stopUpdating left it on O and later.
        startForeground(ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_ID_BACKGROUND, notification);

        // No earlier post is removed first, so two start commands in quick succession give two
        // fetches.
        mUpdateHandler.postDelayed(checkForUpdates, 0);

        return START_STICKY;

    }

    /**
     * Public builder used by onCreate and onStartCommand; it creates the message-list channel at
     * IMPORTANCE_MIN and, below O, sets PRIORITY_HIGH on the compat builder.
     */
    public void createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ECNotificationUtils.createNotificationChannel(this,
                    getString(R.string.app_name)+" Fetching Messages"
                    ,ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_BG_CHANNEL_ID,NotificationManager.IMPORTANCE_MIN);
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.nb_message_list_background))
                    .setContentText(" ")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setChannelId(channelId)
                    .setSmallIcon(R.drawable.NOTIFICATION_ICON).build();

        } else {
            String channelId = ECNotificationUtils.createNotificationChannel(this,
                    getString(R.string.app_name)+" Fetching Messages"
                    ,ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_BG_CHANNEL_ID,NotificationManager.IMPORTANCE_MIN);
            notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getResources().getString(R.string.nb_message_list_background))
                    .setContentText(" ")
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setChannelId(channelId)
                    .setSmallIcon(R.drawable.NOTIFICATION_ICON).build();

        }
    }

    /**
     * Only clears the notification; it does not stop the service or cancel a posted fetch.
     */
    public void endService() {
        ECNotificationUtils.clearNotification(mCtx,ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_ID_BACKGROUND);
    }

    /**
     * Overrides Context.stopService, which stops whichever service the intent names, and clears
     * this service's notification before delegating.
     */
    @Override
    public boolean stopService(Intent name) {
        ECNotificationUtils.clearNotification(mCtx,ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_ID_BACKGROUND);
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Clearing the instance makes isInstanceCreated false from this point on.
        instance = null;
        Timber.d( "End Message List Service");
        ECNotificationUtils.clearNotification(mCtx,ECNotificationUtils.NOTIFICATION_MESSAGE_LIST_ID_BACKGROUND);
        super.onDestroy();
    }
}
