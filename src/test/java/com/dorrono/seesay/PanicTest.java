package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The panic alert from the tab bar and the call prompt from the main screen. */
public class PanicTest extends AppTest {

    @Test
    public void panicIsSentWithTheLocationAfterConfirmationThenTheCallIsOffered() {
        signUp(101);
        ECPreferenceManager.putString(app, "phone", "5550142");
        ReportTest.placeDevice(app, 41.8781, -87.6298);
        Activity main = launch();
        main.findViewById(R.id.tab_bar_panic_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.panic_title) + "\nLincoln High School", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        JsonObject panic = ReportTest.lastEvent(app, "trigger");
        assertEquals(7, panic.get("typeId").getAsInt());
        assertEquals(101, panic.get("organizationId").getAsInt());
        assertEquals(-87.63, panic.getAsJsonObject("gps").get("lon").getAsDouble(), 0.01);
        assertEquals("Help is on the way.\n\nCall your organization at +1-555-010-0101?\nLincoln High School",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void callPromptOffersTheNumberOfTheOrganizationWhoseAreaTheDeviceIsInAndSendsItsTrigger() {
        signUp(102);
        ECPreferenceManager.putString(app, "phone", "5550142");
        ReportTest.placeDevice(app, 41.9750, -87.9080);
        Activity main = launch();
        main.findViewById(R.id.jump_call_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call your organization at +1-555-010-0102?\nMetro Airport", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_DIAL.equals(dial.getAction())) { // past the permission prompts
            dial = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("tel:+15550100102", dial.getDataString());
        Backend.await(() -> ReportTest.lastEvent(app, "trigger") != null);
        assertEquals(6, ReportTest.lastEvent(app, "trigger").get("typeId").getAsInt());
    }
}
