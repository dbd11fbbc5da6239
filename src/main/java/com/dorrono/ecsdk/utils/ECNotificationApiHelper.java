/*
 * Wraps the API 26 Notification.Builder and NotificationChannel constructors in static methods
 * marked @RequiresApi, so callers must guard each call with an Android O version check.
 */
package com.dorrono.ecsdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ECNotificationApiHelper {

    @RequiresApi(Build.VERSION_CODES.O)
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
