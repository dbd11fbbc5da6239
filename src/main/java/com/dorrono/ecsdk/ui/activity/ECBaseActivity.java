/*
 * Gives every SDK screen the configured theme, a locale-wrapped context and a binding to
 * ECLocationService for as long as the activity is started. onResume and onPause keep a
 * running-activity count in ECUISDK up to date and record which activity was paused last. The bind
 * in onStart is paired with an unbind in onStop, and the mIsBound flag makes the extra unbind in
 * onDestroy do nothing. mService holds a Messenger for the service once the connection reports in.
 */
package com.dorrono.ecsdk.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.location.ECLocationService;
import com.dorrono.ecsdk.utils.ECLocaleManager;
import com.dorrono.ecsdk.utils.ECLocalizationUtility;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

public class ECBaseActivity extends AppCompatActivity {

    /**
     * Read from the launching intent's extra in onCreate and cleared in onStop, so it is true only
     * until the first stop.
     */
    public boolean justRestarted = false;
    public boolean isRunning = false;
    private String RESTARTING_EXTRA = "is_restarting";
    /**
     * Null until onServiceConnected wraps the binder, and null again after a disconnect.
     */
    Messenger mService = null;
    /**
     * Set once a bind is requested; doUnbindService checks it so that onStop followed by onDestroy
     * unbinds only once.
     */
    private Boolean mIsBound = false;
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = new Messenger(binder);

        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // -1 means no theme is configured, so DorronoTheme is layered on without overriding
        // attributes (force false). Either way this runs before super.onCreate so views inflate
        // with the theme.
        if(-1 != ECUISDK.getDorronoTheme()){
            setTheme(ECUISDK.getDorronoTheme());
        }else{
            getTheme().applyStyle(R.style.DorronoTheme, false);
        }
        super.onCreate(savedInstanceState);
        ECLocalizationUtility.resetActivityTitle(this);
        justRestarted = getIntent().getBooleanExtra(RESTARTING_EXTRA, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the -1 in onPause, so the count tracks how many SDK activities are between
        // resume and pause.
        ECUISDK.modifyRunningActivityCount(1,this);
        isRunning = true;
    }

    @Override
    protected void onPause() {
        ECUISDK.modifyRunningActivityCount(-1, null);
        super.onPause();
        // Stores the class name of the activity paused most recently under "lastActivity".
        ECPreferenceManager.putString(this, "lastActivity", this.getClass().getName());
        isRunning = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        doBindService();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // The first activity to attach creates the shared locale manager; later activities reuse
        // it.
        if (ECSDK.localeManager == null) {
            ECSDK.localeManager = new ECLocaleManager(base);
        }
        super.attachBaseContext(ECSDK.localeManager.setLocale(base));
    }


    @Override
    public void onStop() {
        super.onStop();

        doUnbindService();
        justRestarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    public void restart(){
        recreate();
    }

    void doBindService() {
    	// Establish a connection with the service.
    	Intent intent = new Intent();
        intent.setClass(this,  ECLocationService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; mIsBound is set whatever
        // bindService returns.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;


    }

    void doUnbindService() {
        if (mIsBound && mConnection != null) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

}
