/*
 * An Android service that keeps location tracking running through ECUISDK while it exists. On
 * creation it marks the app as running, starts GPS and registers a receiver that stops GPS when
 * the screen turns off and restarts it when the screen turns on. Start and bind requests also
 * start GPS. Destruction stops GPS, unregisters the receiver and clears the running flag. Clients
 * that bind get a Messenger whose handler runs on the main looper.
 */
package com.dorrono.ecsdk.ui.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.dorrono.ecsdk.ui.ECUISDK;

import timber.log.Timber;

public class ECLocationService extends Service {
    private Messenger messenger;
    private BroadcastReceiver screenoffReceiver;


    @Override
    public void onCreate() {
        messenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
        ECUISDK.appRunning = true;
        ECUISDK.startGPS();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenoffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    ECUISDK.stopGPS();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    ECUISDK.startGPS();
                }
            }
        };
        registerReceiver(screenoffReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Received start id " + startId + ": " + intent);
        ECUISDK.startGPS();
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        messenger = null;
        ECUISDK.stopGPS();
        // Unregisters the receiver that onCreate registered; each created service registers
        // exactly one.
        unregisterReceiver(screenoffReceiver);
        ECUISDK.appRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        ECUISDK.startGPS();
        // messenger is created in onCreate, which the system runs before onBind.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
