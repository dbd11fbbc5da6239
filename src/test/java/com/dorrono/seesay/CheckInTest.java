/*
 * Drives check-in under Robolectric: each test signs up, launches the main screen, binds
 * ECLocationService by hand and feeds GPS fixes through the shadow LocationManager with fix.
 * Results are read from the sticky ECLocationUpdateEvent on the default EventBus and from
 * ECLocationHelper's accuracy text. openCheckIn builds the check-in screen from the More tab's
 * intent, and share registers a mail activity as the share target, then walks the two dialogs to
 * the intent that goes out. Both location permissions are granted before every test; the
 * PackageMonitor shadow applies to the whole class, the geocoder shadow only to the test that
 * names it.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;


import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECCheckInActivity;
import com.dorrono.ecsdk.ui.events.ECLocationUpdateEvent;
import com.dorrono.ecsdk.ui.location.ECLocationHelper;
import com.dorrono.ecsdk.ui.location.ECLocationService;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Check-in, from the main screen's More tab, and the location fixes that it shows. */
@Config(shadows = CheckInTest.PackageMonitorHere.class)
public class CheckInTest extends AppTest {

    /** The share targets' model watches installed packages through a package service call that Robolectric lacks. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class PackageMonitorHere {
        /**
         * Does nothing, so registering the share targets' package watch never reaches the package
         * service call; the monitor just sees no package changes during the tests.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }

        /**
         * Pairs with register: since nothing was registered, there is nothing to undo.
         */
        @Implementation
        protected void unregister() {
        }
    }

    /** A geocoder that knows one place, and notes a lookup made on the main thread, where a real one would block it. */
    @Implements(Geocoder.class)
    public static class GeocoderHere {
        /**
         * OR-ed in on every lookup, so a single main-thread call among many still leaves it true;
         * static, so the test resets it before use.
         */
        static boolean onMainThread;
        /**
         * Volatile because the lookup is expected on another thread while Backend.await polls this
         * flag from the test thread.
         */
        static volatile boolean asked;

        /**
         * Ignores the coordinates and maxResults: every lookup gets the same single address, so
         * the shared text ends with that street and city.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread |= Looper.getMainLooper().isCurrentThread();
            asked = true;
            Address place = new Address(Locale.US);
            place.setThoroughfare("Terminal Rd");
            place.setLocality("Chicago");
            return Collections.singletonList(place);
        }
    }

    /**
     * Runs before each test; the test without location turns fixes off through the app's stored
     * acceptance flag, not by taking the permission back.
     */
    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Once location is accepted, the bound location service starts the fixes: each reaches the app with its accuracy text. */
    @Test
    public void fixesReachTheAppOnceLocationIsAccepted() {
        signUp(102);
        launch();
        Robolectric.buildService(ECLocationService.class).create().bind(); // as Android does for the screens' bindService
        fix(41.9742, -87.9073, 12);
        assertEquals(41.9742, EventBus.getDefault().getStickyEvent(ECLocationUpdateEvent.class).location.getLatitude(), 1e-9);
        // The string takes the accuracy as a float argument, hence 12f; a 12 m fix gets the
        // excellent wording, and the 100 m fix below gets the poor one.
        assertEquals(app.getString(R.string.GPS_ACCURACY_EXCELLENT, 12f), accuracy());

        fix(41.9800, -87.9100, 100);
        // The sticky event is replaced, not queued: it now holds the second fix, 41.98.
        assertEquals(41.98, EventBus.getDefault().getStickyEvent(ECLocationUpdateEvent.class).location.getLatitude(), 1e-9);
        assertEquals(app.getString(R.string.GPS_ACCURACY_POOR, 100f), accuracy());
    }

    /** The map shows where the user is; "I need help" saves the map and offers the share targets, with the place. */
    @Test
    @Config(shadows = GeocoderHere.class)
    public void checkInSharesTheMapAndThePlace() throws Exception {
        // The shadow's flags are static and outlive a test, so they are cleared before this test's
        // lookups.
        GeocoderHere.onMainThread = false;
        GeocoderHere.asked = false;
        signUp(102);
        Activity main = launch();
        Robolectric.buildService(ECLocationService.class).create().bind();
        fix(41.9742, -87.9073, 12);
        ActivityController<ECCheckInActivity> checkIn = openCheckIn(main);
        // An exact match on the layout: longitude first, a line break, then two spaces after
        // "Lat:".
        assertTrue(texts(checkIn.get()).contains("Lon: -87.9073\nLat:  41.9742"));
        // Waits only for a first lookup to start; more may still be queued behind it.
        Backend.await(() -> GeocoderHere.asked);
        CountDownLatch looked = new CountDownLatch(1);
        AsyncTask.execute(looked::countDown); // runs after the place lookups queued before it
        // If the executor stays busy for 10 s the assert fails instead of hanging the test.
        assertTrue(looked.await(10, TimeUnit.SECONDS));
        // Runs whatever the finished lookups posted back to the main thread before checking that
        // none of them ran there.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GeocoderHere.onMainThread);

        // With the help message, the text must start with it, then the map link built from the
        // fix's coordinates, and end with the geocoded street and city.
        Intent sent = share(checkIn, R.string.sw_help_message);
        // The map is saved as images/check-in.png under the files dir before sharing; a non-empty
        // file shows something was written.
        assertTrue(new File(app.getFilesDir(), "images/check-in.png").length() > 0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.sw_help_message)
                + " https://www.google.com/maps/search/?api=1&query=41.9742,-87.9073"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("Terminal Rd Chicago"));
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI of the app's own provider, whose authority is the
        // package name plus .ecsdk.provider.
        assertEquals(app.getPackageName() + ".ecsdk.provider", image.getAuthority());
        // back from the share target, the emergency number is recalled once
        checkIn.pause().resume();
        assertTrue(SettingsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.sw_emergency_message, "911")));
    }

    /** Before location is accepted no fix is taken: check-in shows no place and shares none. */
    @Test
    public void withoutLocationCheckInSharesNoPlace() throws Exception {
        signUp(102);
        // The permission stays granted; this stored flag alone must keep fixes out.
        ECPreferenceManager.putBoolean(app, "location_accepted", false);
        Activity main = launch();
        Robolectric.buildService(ECLocationService.class).create().bind();
        // The fix is simulated anyway to show it is dropped: no sticky event and the "none"
        // accuracy text.
        fix(41.9742, -87.9073, 12);
        assertNull(EventBus.getDefault().getStickyEvent(ECLocationUpdateEvent.class));
        assertEquals(app.getString(R.string.GPS_NONE), accuracy());

        ActivityController<ECCheckInActivity> checkIn = openCheckIn(main);
        // No "Lat:" anywhere on the screen means no place was shown.
        assertFalse(texts(checkIn.get()).contains("Lat:"));
        Intent sent = share(checkIn, R.string.sw_ok_message);
        // Without a fix the text carries no map link, whose query= part would hold the
        // coordinates.
        assertFalse(sent.getStringExtra(Intent.EXTRA_TEXT).contains("query="));
    }

    /**
     * Advances the main looper's clock, stamps a GPS fix with the current elapsed-realtime and
     * wall-clock time, hands it to the shadow LocationManager, then idles the looper so what it
     * queued runs before the caller asserts.
     */
    private void fix(double lat, double lon, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the fixes come every 5 s
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Goes through the shadow LocationManager, so it reaches only the listeners the app has
        // registered there.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text the app would show for its current GPS data, read through the shared
     * ECLocationHelper instance.
     */
    private String accuracy() {
        return ECLocationHelper.accuracyText(app, ECLocationHelper.getInstance(app).getGpsData());
    }

    /**
     * The More row titled with the check-in string supplies the intent; setup drives the screen
     * through create, start and resume.
     */
    private ActivityController<ECCheckInActivity> openCheckIn(Activity main) {
        Intent open = SettingsTest.moreItem(main, R.string.title_activity_ecsky_writer);
        ActivityController<ECCheckInActivity> checkIn = Robolectric.buildActivity(ECCheckInActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the map comes
        return checkIn;
    }

    /** Taps the button, then "Share with" in the menu that the saved map opens, then the one share target there is. */
    private Intent share(ActivityController<ECCheckInActivity> checkIn, int button) throws Exception {
        // A mail activity that takes ACTION_SEND with any MIME type, registered anew on each call,
        // so the share target list has it to offer.
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addDataType("*/*");
        ActivityInfo mail = new ActivityInfo();
        mail.packageName = target.getPackageName();
        mail.name = target.getClassName();
        // Exported and given an ApplicationInfo of its own package, as an installed activity would
        // have.
        mail.exported = true;
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, sends);

        // The button is found by its exact text anywhere in the window, not by id.
        SettingsTest.withText(checkIn.get().getWindow().getDecorView(), app.getString(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu must offer e-mail sharing; position 2 is taken as "Share with" from the menu's
        // fixed order.
        assertTrue(SettingsTest.texts(menu.getWindow().getDecorView()).contains(app.getString(R.string.SHARE_WITH_EMAIL)));
        menu.getListView().performItemClick(null, 2, 2); // "Share with"
        AlertDialog targets = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is the mail activity registered above.
        targets.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also removes the intent from the queue, so later reads see only
        // newer starts.
        Intent sent = shadowOf(checkIn.get()).getNextStartedActivity();
        // The explicit component shows the pick in the target list was honoured, not only an
        // implicit send.
        assertEquals(target, sent.getComponent());
        return sent;
    }
}
