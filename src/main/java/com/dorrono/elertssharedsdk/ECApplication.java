/*
 * Sets up the shared SDK when the app process starts and keeps two static flags in step with local
 * broadcasts. onCreate turns off preference namespacing, creates the ECUISDK, plants the release
 * logging tree and applies the GPS setting from resources. It then registers receivers for the
 * api-state and api-test-mode actions. The base context is wrapped by ECUISDK before onCreate
 * runs, and configuration changes are passed on to the ECUISDK instance.
 */
package com.dorrono.elertssharedsdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.elertssharedsdk.activity.ECMoreActivity;
import com.dorrono.elertssharedsdk.utility.ECReleaseTree;

import timber.log.Timber;

public class ECApplication extends Application {

    /**
     * Public and static, so other code reads or replaces this activity class without needing the
     * Application instance.
     */
    public static Class MoreActivityClass = ECMoreActivity.class;
    /**
     * Written by the api-state receiver; true only while the latest broadcast carried a states
     * value above 0.
     */
    public static boolean inSafetyAlert = false;
    /**
     * Written by the api-test-mode receiver; true only while the latest broadcast carried a
     * test_mode extra of true.
     */
    public static boolean inTestMode = false;

    /**
     * Set in onCreate, so it is still null in attachBaseContext, which uses the static ECUISDK
     * helper instead.
     */
    ECUISDK ecuisdk;

    @Override
    public void onCreate() {
        super.onCreate();
        // global setting: shared preferences are not namespaced
        ECPreferenceManager.useNameSpace = false;

        ecuisdk = new ECUISDK(this);
        ecuisdk.setCreatedMessagesAreRead(false);

        Timber.plant(new ECReleaseTree());
        ECSDKConfig.setMaxGPSData(getResources().getBoolean(R.bool.max_gps_data));

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra and a value of 0 or less both clear the flag, so each broadcast
                // replaces the previous state; for example, states 2 sets it and states 0 clears
                // it.
                if (intent.hasExtra("states") && intent.getIntExtra("states", 0) > 0 ) {
                    inSafetyAlert = true;
                } else {
                    inSafetyAlert = false;
                }
            }
        }, new IntentFilter("api-state"));

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing test_mode extra counts as false, so a broadcast without it turns test
                // mode off.
                if (intent.hasExtra("test_mode") && intent.getBooleanExtra("test_mode", false) ) {
                    inTestMode = true;
                } else {
                    inTestMode = false;
                }
            }
        }, new IntentFilter("api-test-mode"));

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Android calls attachBaseContext before onCreate, so the application runs on the wrapped
        // context from the start.
        super.attachBaseContext(ECUISDK.getBaseContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Depends on onCreate having created ecuisdk, because this method calls it through the
        // instance field.
        ecuisdk.onConfigurationChanged(this);
    }


}
