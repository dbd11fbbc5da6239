/*
 * Robolectric tests that walk the onboarding activity through its step screens by hand, reading
 * each step's outcome from boolean preferences. For each step, child takes the intent onboarding
 * started for a result, checks its target and starts it. After the step finishes itself, back
 * feeds its result to onboarding, resumes it and checks the step's flag. Steps must be handled in
 * the order onboarding starts them, because child pauses onboarding and back resumes it. Work
 * posted to the main looper runs only when idle drains it, and Backend.await polls until
 * server-driven state appears.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECEulaActivity;
import com.dorrono.ecsdk.ui.activity.ECTopicSelectActivity;
import com.dorrono.ecsdk.ui.activity.ECWelcomeActivity;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.elertssharedsdk.ECSharedMainActivity;
import com.dorrono.elertssharedsdk.activity.ECOnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** First launch: the onboarding steps, each with its flag, then the main screen. */
public class OnboardingTest extends AppTest {

    @Test
    public void onboardingWalksEveryStepToTheMainScreen() {
        // The intent the main screen started first is the one used to build the onboarding
        // activity.
        ActivityController<ECSharedMainActivity> main = MainScreenTest.launchMain(app, null);
        ActivityController<ECOnboardingActivity> onboarding = Robolectric.buildActivity(ECOnboardingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // Main is paused and stopped while onboarding covers it, and it is brought back with
        // restart().resume() once onboarding finishes.
        main.pause().stop();

        Activity welcome = child(onboarding, ECWelcomeActivity.class);
        MainScreenTest.withText(welcome.getWindow().getDecorView(), app.getString(R.string.layout_start_using)).performClick();
        back(onboarding, welcome, "welcome_complete");

        Activity eula = child(onboarding, ECEulaActivity.class);
        assertTrue(texts(eula).contains(app.getString(R.string.eula_text)));
        // Backing out of the EULA finishes it without a flag, so back checks nothing. Onboarding
        // then shows an alert, and its positive button records the acceptance after idle.
        eula.onBackPressed();
        back(onboarding, eula, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(flag("eula_accepted"));

        // profile: a malformed e-mail stops the step; a valid form registers the device
        idle();
        // The profile step is a form in onboarding's own container, not a separate activity, so
        // its fields are looked up there.
        View form = onboarding.get().findViewById(R.id.onboarding_container);
        ((EditText) form.findViewById(R.id.profile_first_name_tv)).setText("Ann");
        ((EditText) form.findViewById(R.id.profile_phone_tv)).setText("5550100");
        EditText email = form.findViewById(R.id.profile_email_tv);
        email.setText("ann@");
        // With "ann@" the click sets an error on the field and stores no token, so the step stops
        // before registering.
        next(onboarding);
        assertNotNull(email.getError());
        assertNull(ECPreferenceManager.getString(app, "token", null));
        email.setText("ann@example.com");
        next(onboarding);
        // Registration is asynchronous, so the test polls for the flag before it expects the
        // token.
        Backend.await(() -> flag("profile_complete"));
        assertNotNull(ECPreferenceManager.getString(app, "token", null));

        // organization: picked in the list; its group code is checked by the server when joining
        Backend.await(() -> !ECOrganizationHelper.getAvailableAppOrgs(app).isEmpty());
        onboarding.get().findViewById(R.id.add_org_btn).performClick();
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.org_picker_list);
        // The picker is laid out first so that its rows exist when row searches them for the
        // organization's name.
        MainScreenTest.layout(picker);
        MainScreenTest.row(picker, "Harbor Logistics").performClick();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        View joined = onboarding.get().findViewById(R.id.onboarding_container);
        MainScreenTest.layout(joined);
        // No group code has been entered yet, so the server rejects the join. An error dialog with
        // invalid_group_code appears and organization_complete stays false.
        next(onboarding);
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SettingsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.invalid_group_code)));
        assertFalse(flag("organization_complete"));
        ShadowDialog.getLatestDialog().dismiss();
        ((Switch) MainScreenTest.withText(joined, app.getString(R.string.profile_employee))).setChecked(true);
        ((EditText) joined.findViewById(R.id.org_info_field_tv)).setText("HARBOR42");
        // With the employee switch on and a code entered, the same button now completes the step.
        next(onboarding);
        Backend.await(() -> flag("organization_complete"));

        Activity topics = child(onboarding, ECTopicSelectActivity.class);
        shadowOf(topics).clickMenuItem(R.id.action_topics_next);
        back(onboarding, topics, "topics_complete");

        // the location and notification prompt
        String[] asked = shadowOf(onboarding.get()).getLastRequestedPermission().requestedPermissions;
        // The last permission request must include fine location before anything is granted.
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(asked);
        // Robolectric does not answer permission requests itself. The test calls
        // onRequestPermissionsResult with the same request code and one PERMISSION_GRANTED entry
        // per requested permission, which sets the location, push and onboarding flags and
        // finishes onboarding.
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        onboarding.get().onRequestPermissionsResult(shadowOf(onboarding.get()).getLastRequestedPermission().requestCode, asked, granted);
        assertTrue(flag("location_accepted") && flag("push_accepted"));
        assertTrue(flag("onboarding_complete"));
        assertTrue(onboarding.get().isFinishing());

        // The empty loop pops every queued start from the application shadow, so that later checks
        // see only what main starts after it resumes.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the step screens started above
        }
        main.restart().resume();
        // Each intent main starts on resume is popped and checked in turn until the queue is
        // empty.
        for (Intent next; (next = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent()); // only the storage permission prompt, no onboarding
        }
        assertTrue(texts(main.get()).contains("Harbor Logistics"));
        TextView badge = main.get().findViewById(R.id.tab_bar_list_badge); // the organization's alert, unread
        // The badge is filled asynchronously, so the test waits until it is visible and reads
        // exactly "1".
        Backend.await(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        Activity again = launch();
        // assertSame checks that follow returns the new launch itself rather than another screen.
        assertSame(again, follow(again));
    }

    /** A new version whose EULA changed clears the steps; onboarding starts over with the welcome. */
    @Test
    public void changedEulaInANewVersionRestartsOnboarding() {
        signUp(101);
        // A stored app_version that the launch compares with the running build.
        ECPreferenceManager.putString(app, "app_version", "3.0.2");
        Activity main = launch();
        assertFalse(flag("welcome_complete") || flag("eula_accepted") || flag("onboarding_complete"));
        assertTrue(follow(main) instanceof ECWelcomeActivity);
    }

    /** Declining the EULA leaves the app: the main screen below is closed too. */
    @Test
    public void decliningTheEulaLeavesTheApp() {
        // The stored version matches the build and welcome is already done, so onboarding's first
        // step is the EULA, as child asserts below.
        ECPreferenceManager.putString(app, "app_version", BuildConfig.VERSION_NAME);
        ECPreferenceManager.putBoolean(app, "welcome_complete", true);
        ActivityController<ECSharedMainActivity> main = MainScreenTest.launchMain(app, null);
        ActivityController<ECOnboardingActivity> onboarding = Robolectric.buildActivity(ECOnboardingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        Activity eula = child(onboarding, ECEulaActivity.class);
        eula.onBackPressed();
        back(onboarding, eula, null);
        // The negative button declines. The flag stays false, onboarding finishes and starts the
        // main screen with an exit intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(flag("eula_accepted"));
        assertTrue(onboarding.get().isFinishing());
        Intent exit = shadowOf(onboarding.get()).getNextStartedActivity();
        assertEquals(ECSharedMainActivity.class.getName(), exit.getComponent().getClassName());
        // The exit intent is delivered to the existing main screen, which must then finish as
        // well.
        main.newIntent(exit);
        assertTrue(main.get().isFinishing());
    }

    private boolean flag(String name) {
        // An unset preference reads as false, so a step that never ran counts as not done.
        return ECPreferenceManager.getBoolean(app, name, false);
    }

    private static void idle() {
        // Clicks, results and dialogs are posted to the main looper, so this runs every pending
        // task before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void next(ActivityController<ECOnboardingActivity> onboarding) {
        onboarding.get().findViewById(R.id.onboarding_next_btn).performClick();
        idle();
    }

    /** The step screen that onboarding started for a result. */
    private static Activity child(ActivityController<ECOnboardingActivity> onboarding, Class<?> type) {
        // Checking the target class makes the test fail if onboarding starts its steps in another
        // order.
        Intent intent = shadowOf(onboarding.get()).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Onboarding is paused before the step starts, as it would be when covered, and back
        // resumes it.
        onboarding.pause();
        return start(intent);
    }

    /** The step screen closed itself; onboarding gets its result and comes back. */
    private void back(ActivityController<ECOnboardingActivity> onboarding, Activity child, String flag) {
        assertTrue(child.isFinishing());
        // The child's own intent is passed with its result code and no data, which lets the shadow
        // match the result to the original request.
        shadowOf(onboarding.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
        onboarding.resume();
        idle();
        if (flag != null) {
            // The flag name is the failure message, so a failing step is named in the report.
            assertTrue(flag, flag(flag));
        }
    }
}
