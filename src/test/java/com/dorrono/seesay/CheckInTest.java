package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.location.ECLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CheckInTest extends AppTest {

    @Test
    public void explore() {
        signUp(101);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity main = launch();
        Robolectric.buildService(ECLocationService.class).create().bind();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.97);
        fix.setLongitude(-87.9);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_bar_check_in_btn).performClick();
        Activity checkIn = follow(main);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("CHECKIN " + checkIn + texts(checkIn));
        SettingsTest.withText(checkIn.getWindow().getDecorView(), app.getString(R.string.sw_ok_message)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("FILE " + new java.io.File(app.getFilesDir(), "images/check-in.png").exists());
        for (Dialog x : ShadowDialog.getShownDialogs()) System.out.println("SHOWN " + x + " " + x.isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + (d == null ? "" : SettingsTest.texts(d.getWindow().getDecorView())));
        ListView list = d.findViewById(android.R.id.list) ;
        System.out.println("LIST " + list);
        SettingsTest.layout(d.getWindow().getDecorView());
        System.out.println("DIALOG " + d + (d == null ? "" : SettingsTest.texts(d.getWindow().getDecorView())));
        SettingsTest.withText(d.getWindow().getDecorView(), app.getString(R.string.SHARE_WITH_EMAIL)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog d2 = ShadowDialog.getLatestDialog();
        SettingsTest.layout(d2.getWindow().getDecorView());
        System.out.println("DIALOG2 " + d2 + SettingsTest.texts(d2.getWindow().getDecorView()));
        System.out.println("NEXT " + shadowOf(checkIn).getNextStartedActivity());
    }
}
