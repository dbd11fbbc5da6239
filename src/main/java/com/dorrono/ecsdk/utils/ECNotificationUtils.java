/*
 * Manages the app's notifications. It builds channels whose ids embed the selected sound name,
 * shows an ongoing progress notification while a report is sending, and replaces it under the same
 * id with a sent or failed result. It also clears notifications, plays sounds from raw resources
 * and stores the FCM registration id. The sound name comes from the "SOUND_PREF" preferences and
 * feeds both channel ids and sound URIs. Icon settings live on a lazily created singleton and are
 * filled from resources the first time a sending notification needs them.
 */
package com.dorrono.ecsdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.R;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.notification.ECNotificationBroadcastReceiver;

/**
 * Notification channels, progress notifications and notification sounds
 */
public class ECNotificationUtils {


    public final static String NOTIFICATION_ERROR_CHANNEL_ID = "error_channel_id";
    public final static String NOTIFICATION_MESSAGE_SENDING_CHANNEL_ID = "messages_sending_channel_id";
    public final static String NOTIFICATION_MESSAGE_SENDING_BG_CHANNEL_ID = "messages_sending_background_channel_id";
    public final static String NOTIFICATION_MEDIA_SENDING_BG_CHANNEL_ID = "media_sending_background_channel_id";
    public final static String NOTIFICATION_MESSAGE_SENT_CHANNEL_ID = "messages_sending_channel_id";
    public final static String NOTIFICATION_MESSAGE_LIST_BG_CHANNEL_ID = "message_list_background_channel_id";
    public final static String NOTIFICATION_MESSAGE_CHANNEL_ID = "messages_channel_id";
    /**
     * Key under which a notification id can be passed in an intent extra.
     */
    public final static String ARG_NOTIFICATION_ID = "notification_id";
    /**
     * Both the sending and result notifications post under this id, so the result replaces the
     * progress notification in place.
     */
    public final static int NOTIFICATION_ID_SEND = 4;
    public final static int NOTIFICATION_ID_BACKGROUND = 5;
    public final static int NOTIFICATION_MEDIA_ID_BACKGROUND = 6;
    public static final int NOTIFICATION_MESSAGE_LIST_ID_BACKGROUND = 7;
    public static final int NOTIFICATION_ID_CHAT = 2;
    public static final int NOTIFICATION_ID_ALERT = 1;
    public static final int NOTIFICATION_ID_TRIGGER = 3;


    private static ECNotificationUtils instance;

    /**
     * Creates the instance on first call and then reuses it, so icon settings set through it apply
     * to every later sending notification.
     */
    public static ECNotificationUtils getInstance() {
        if (instance == null) {
            instance = new ECNotificationUtils();
        }
        return instance;
    }

    /**
     * Utility method to create = or return if already available = a notification channel
     */
    public static String createNotificationChannel(Context context, CharSequence name, String notificationId) {
        // Uses IMPORTANCE_HIGH when no importance is given.
        return createNotificationChannel(context, name, notificationId, NotificationManager.IMPORTANCE_HIGH);
    }

    public static String createNotificationChannel(Context context, CharSequence name, String notificationId, int importance) {
        // The id is the given prefix, a dash and the sound name, e.g.
        // "error_channel_id-notification". Android fixes a channel's sound once it is created, so
        // choosing a new sound yields a new channel id, and with it a channel carrying the new
        // sound.
        String channelId = notificationId + "-" + getNotificationSoundName(context);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; on older versions nothing is created, and the id
        // is still returned because NotificationCompat accepts it and ignores it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = ECNotificationApiHelper.createChannel(channelId, name, importance);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            notificationChannel.setSound(getNotificationSoundUri(context), attributes);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Registering an id that already exists does not replace that channel's sound or light
            // settings, so calling this before every notification keeps the settings it was first
            // created with.
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    /**
     * Notifications
     */
    private int mSmallIcon = -1;
    /**
     * -1 means no color has been set, and in that case no color is applied to the notification.
     */
    private int mSmallIconArgb = -1;
    /**
     * Cached bitmap; when null and the large-icon flag is on, it is decoded from
     * LARGE_NOTIFICATION_ICON once and then reused.
     */
    private Bitmap mLargeIcon;

    public void setSmallNotificationIcon(int smallIcon) {
        this.mSmallIcon = smallIcon;
    }

    public void setSmallNotificationIconColor(int smallIconArgb) {
        this.mSmallIconArgb = smallIconArgb;
    }

    public void setLargeNotificationIcon(Bitmap largeIcon) {
        this.mLargeIcon = largeIcon;
    }

    public int getSmallNotificationIcon() {
        return mSmallIcon;
    }

    public int getSmallNotificationIconColor() {
        return mSmallIconArgb;
    }

    public Bitmap getLargeNotificationIcon() {
        return mLargeIcon;
    }

    public static void cleanupNotification(int notificationId) { }

    /**
     * Show that a message is being sent
     */
    public void createMessageSendingNotification(Context context) {
        // Minimum channel importance and low priority keep the in-progress notice silent and
        // unobtrusive.
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = context.getString(R.string.app_name) + " Report Sending";
        String channelId =
                createNotificationChannel(context, channelName, NOTIFICATION_MESSAGE_SENDING_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mBuilder.setContentTitle(context.getString(R.string.nb_message_sending));
        mBuilder.setContentText(context.getString(R.string.nb_message_call_911));
        // The large icon is added only when the USE_LARGE_ICON_NOTIFICATION resource is true; the
        // cast requires that drawable to be a bitmap.
        if (context.getResources().getBoolean(R.bool.USE_LARGE_ICON_NOTIFICATION)) {
            if (mLargeIcon == null) {
                mLargeIcon = ((BitmapDrawable)ResourcesCompat.getDrawable(context.getResources(), R.drawable.LARGE_NOTIFICATION_ICON, null)).getBitmap();
            }
            mBuilder.setLargeIcon(mLargeIcon);
        }


        // Maximum and progress of 0 with indeterminate true show an indeterminate progress bar.
        mBuilder.setProgress(0, 0, true);
        // Falls back to NOTIFICATION_ICON and stores it, so the getter returns that resource from
        // then on.
        if (mSmallIcon == -1) {
            mSmallIcon = R.drawable.NOTIFICATION_ICON;
        }
        mBuilder.setSmallIcon(mSmallIcon);
        if (mSmallIconArgb != -1)
            mBuilder.setColor(mSmallIconArgb);

        // Ongoing and not auto-cancelled, so the user cannot swipe it away while the send is in
        // progress; endMessageSendingNotification replaces it.
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID_SEND, mBuilder.build());
    }

    /**
     * Show that the message was sent successfully or the message failed to send
     */
    public void endMessageSendingNotification(Context context, boolean messageWasSend) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = context.getString(R.string.app_name) + " Report Sent";
        String channelId;
        // The success channel is always registered first; on failure, channelId is switched to the
        // error channel with the default high importance.
        channelId = createNotificationChannel(context, channelName, NOTIFICATION_MESSAGE_SENDING_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);

        if(!messageWasSend) {
            channelName = context.getString(R.string.app_name) + " Issues";
            channelId = createNotificationChannel(context, channelName, NOTIFICATION_ERROR_CHANNEL_ID);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        // This default is always overwritten in the branch below: low on success, high on failure.
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (messageWasSend) {
            mBuilder.setContentTitle(context.getString(R.string.nb_message_sent));
            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            mBuilder.setContentTitle(context.getString(R.string.nb_message_unable_send));
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            //retry
            Intent broadcast = new Intent(context, ECNotificationBroadcastReceiver.class);
            // The broadcast receiver is expected to recognise this action string as a retry
            // request.
            broadcast.setAction("notification_retry");
            int requestCode = 0;
            // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0 before
            // creating this one; FLAG_IMMUTABLE satisfies the mutability flag Android 12 requires.
            PendingIntent retryIntent = PendingIntent.getBroadcast(context, requestCode, broadcast, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(R.drawable.NOTIFICATION_ICON, context.getString(R.string.text_retry), retryIntent);
            mBuilder.setWhen(0);
        }
        mBuilder.setContentText(context.getString(R.string.nb_message_call_911));

        if (context.getResources().getBoolean(R.bool.USE_LARGE_ICON_NOTIFICATION)) {
            if (mLargeIcon == null) {
                mLargeIcon = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.LARGE_NOTIFICATION_ICON, null)).getBitmap();
            }
            mBuilder.setLargeIcon(mLargeIcon);
        }


        // Zero values with indeterminate false remove the progress bar left by the sending
        // notification.
        mBuilder.setProgress(0, 0, false);
        if (mSmallIcon == -1) {
            mSmallIcon = R.drawable.NOTIFICATION_ICON;
        }
        mBuilder.setSmallIcon(mSmallIcon);
        if (mSmallIconArgb != -1)
            mBuilder.setColor(mSmallIconArgb);
        mBuilder.setAutoCancel(false);
        // No longer ongoing, so the user can dismiss the result.
        mBuilder.setOngoing(false);
        // Posts under NOTIFICATION_ID_SEND, replacing the progress notification in place.
        mNotificationManager.notify(NOTIFICATION_ID_SEND, mBuilder.build());
    }

    /**
     * Clear an existing notification by notification id
     */
    public static void clearNotification(Context context, int notificationId) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the posted notification first, then runs the per-id cleanup hook.
        mNotificationManager.cancel(notificationId);
        cleanupNotification(notificationId);
    }

    /**
     * Clear all notifications
     */
    public static void clearAllNotifications(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        mNotificationManager.cancelAll();
    }

    /**
     * Play the notification's sound
     */
    public void playNotificationSound(Context context) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                "SOUND_PREF", Context.MODE_PRIVATE);
        // Falls back to "notification" when no sound has been chosen.
        String notificationSound = settings.getString("SOUND_PREF_STRING", "notification");
        Uri notification = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + notificationSound);
        if (notification == null) {
            notification = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + "notification");
        }
        if (notification != null) {
            // getRingtone can return null, in which case nothing plays.
            Ringtone rNotification = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            if (rNotification != null) {
                rNotification.play();
            }
        }
    }

    /**
     * Static variant that takes the sound name directly; a null name falls back to "notification".
     */
    public static void playNotificationSound(Context appContext, String notificationSound) {
        if (notificationSound == null) {
            notificationSound = "notification";
        }
        Uri notification = Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/" + notificationSound);
        if (notification == null) {
            notification = Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/" + "notification");
        }
        if (notification != null) {
            Ringtone rNotification = RingtoneManager.getRingtone(appContext, notification);
            if (rNotification != null) {
                // Marks playback as notification audio so it plays on the notification stream.
                rNotification.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                rNotification.play();
            }
        }
    }

    /**
     * Prefixes the token with "FCM_" and stores it under "registrationId". The server is updated
     * only when ECClientData already holds a token, meaning the client is already registered;
     * otherwise the id is only stored locally.
     */
    public static void sendTokenToServer(final Context context, final String deviceToken) {
        String registrationId = "FCM_" + deviceToken;
        ECPreferenceManager.putString(context, "registrationId", registrationId);
        ECClientData clientData = new ECClientData(context);
        ECUserData userData = new ECUserData(context);
        userData.deviceId = ECUtils.getDeviceId(context);
        if (clientData.token != null) {
            //we're already registered - we need to send the new registration id
            ECSDK.clientUpdate(context, null, userData, clientData);
        }
    }

    // Notification sound name selected at runtime, stored in shared preferences
    public static String getNotificationSoundName(Context context) {
        // Reads the same "SOUND_PREF" file and key that playNotificationSound uses, so channel ids
        // and played sounds agree on the name.
        SharedPreferences settings = context.getSharedPreferences(
                "SOUND_PREF", Context.MODE_PRIVATE);
        return settings.getString("SOUND_PREF_STRING", "notification");
    }

    /**
     * Builds the raw-resource URI for the selected sound; createNotificationChannel attaches it,
     * so a channel's sound matches the name in its id.
     */
    public static Uri getNotificationSoundUri(Context context) {
        String notificationSound = ECNotificationUtils.getNotificationSoundName(context);
        Uri notificationSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notificationSound);
        if (notificationSoundUri == null) {
            notificationSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + "notification");
        }
        return notificationSoundUri;
    }
}
