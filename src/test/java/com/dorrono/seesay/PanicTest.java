/*
 * Robolectric tests press the main screen's panic and call buttons and check the text of the
 * newest AlertDialog. For the panic flow they also check the trigger event the app keeps once the
 * server has it. Each test signs up with an organization number and stores a phone under the
 * "phone" preference. Most then set the device position with ReportTest.placeDevice before launch,
 * and that position decides the organization shown: 41.8781, -87.6298 gives Lincoln High School,
 * while 41.9750, -87.9080 gives Metro Airport. The helper sent polls the local message store until
 * a trigger of the requested type carries a nonzero id.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The panic alert from the tab bar and the call prompt from the main screen. */
public class PanicTest extends AppTest {

    @Test
    public void panicIsSentWithTheLocationAfterConfirmationThenTheCallIsOffered() {
        signUp(101);
        ECPreferenceManager.putString(app, "phone", "5550142");
        // The position is set before launch so that the main screen opens with the device already
        // in Lincoln High School's area.
        ReportTest.placeDevice(app, 41.8781, -87.6298);
        Activity main = launch();
        main.findViewById(R.id.tab_bar_panic_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation's message is the panic title string, a newline, then the organization's
        // name.
        assertEquals(app.getString(R.string.panic_title) + "\nLincoln High School", shadowOf(confirm).getMessage().toString());
        // Confirming with the positive button is what sends the panic. Until then only the
        // confirmation is shown.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait ends when a newer dialog has replaced the confirmation, which is the call offer
        // checked below.
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        // Blocks until a trigger of type 7 with a server id is stored locally.
        ECTriggerEventData panic = sent(7);
        assertEquals(101, panic.organizationId);
        // The sent longitude matches placeDevice's -87.6298 within 0.01, which shows the device
        // position travelled with the event.
        assertEquals(-87.63, panic.gps.lon, 0.01);
        assertEquals("Help is on the way.\n\nCall your organization at +1-555-010-0101?\nLincoln High School",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void callPromptOffersTheNumberOfTheOrganizationWhoseAreaTheDeviceIsInAndSendsItsTrigger() {
        signUp(102);
        ECPreferenceManager.putString(app, "phone", "5550142");
        // This position lies in the other organization's area, so the prompt names Metro Airport
        // and its number ending 0102.
        ReportTest.placeDevice(app, 41.9750, -87.9080);
        Activity main = launch();
        main.findViewById(R.id.jump_call_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call your organization at +1-555-010-0102?\nMetro Airport", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the started activities below are already queued.
        shadowOf(Looper.getMainLooper()).idle();

        // Started activities come off a queue in order, so any permission requests made before the
        // dial are popped and skipped.
        Intent dial = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_DIAL.equals(dial.getAction())) { // past the permission prompts
            dial = shadowOf(main).getNextStartedActivity();
        }
        // The dialled URI drops the dashes shown in the prompt: +1-555-010-0102 becomes
        // tel:+15550100102.
        assertEquals("tel:+15550100102", dial.getDataString());
        // The returned event is unused. The call only waits until a trigger of type 6 has reached
        // the server.
        sent(6);
    }

    /** An organization with a phone but no phone title: the prompt names the number that the call dials. */
    @Test
    public void callPromptNamesTheOrganizationsNumberWithoutAPhoneTitle() {
        signUp(102);
        ECPreferenceManager.putString(app, "phone", "5550142");
        ReportTest.placeDevice(app, 41.9750, -87.9080);
        Activity main = launch();
        // The phone title is cleared on the active organization after launch but before the click,
        // so the prompt falls back to the "Do you want to call" wording.
        ECOrganizationHelper.getActiveOrg(app).setPhoneTitle(null);
        main.findViewById(R.id.jump_call_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to call +1-555-010-0102?\nMetro Airport", shadowOf(prompt).getMessage().toString());
    }

    /** A system language that names no country still gets the call prompt. */
    @Test
    @Config(qualifiers = "en")
    public void callPromptShowsWhenTheSystemLocaleNamesNoCountry() {
        // No position is set here, and the prompt still names organization 101's school and
        // number.
        signUp(101);
        ECPreferenceManager.putString(app, "phone", "5550142");
        launch().findViewById(R.id.jump_call_btn).performClick();
        assertEquals("Call your organization at +1-555-010-0101?\nLincoln High School",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The server's copy of the trigger of this type, as the app keeps it once sent. */
    private ECTriggerEventData sent(int typeId) {
        // A one-element array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        ECTriggerEventData[] found = new ECTriggerEventData[1];
        Backend.await(() -> {
            // The loop does not stop at a match, so when several triggers of the type qualify, the
            // last one listed is kept.
            for (ECEventBaseData event : ECDBLoader.getInstance(app).loadMessages(0, 1)) {
                // Events with id 0 are skipped, so a trigger saved locally but not yet echoed by
                // the server does not end the wait.
                if (event instanceof ECTriggerEventData && ((ECTriggerEventData) event).typeId == typeId && event.id != 0) {
                    found[0] = (ECTriggerEventData) event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
