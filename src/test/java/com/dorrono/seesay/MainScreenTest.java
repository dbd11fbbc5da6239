/*
 * Drives ECSharedMainActivity and ECMoreActivity under Robolectric against the backend at
 * Backend.url(). Each test stores the preferences and organizations it needs, launches through
 * launchMain, clicks views and checks texts, visibility, dialogs and the intents the screens
 * start. Requests run on their own threads, so results are awaited with Backend.await, and
 * assertStarted polls the started-activity queue the same way. The static helpers launchMain,
 * layout, withText and row are package-visible, not private.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.elertssharedsdk.ECSharedMainActivity;
import com.dorrono.elertssharedsdk.activity.ECMoreActivity;
import com.dorrono.elertssharedsdk.activity.ECSharedReportActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, the More screen and links that name an organization. */
public class MainScreenTest extends AppTest {

    /**
     * Organization 101 is expected to show as Lincoln High School with a School Office call
     * button, and with the check-in and settings tabs hidden.
     */
    @Test
    public void mainScreenShowsTheActiveOrganizationItsButtonsAndTabs() {
        signUp(101);
        ECSharedMainActivity main = launchMain(app, null).get();
        String shown = texts(main);
        assertTrue(shown.contains("Lincoln High School"));
        assertTrue(shown.contains("Report a concern"));
        assertTrue(shown.contains(app.getString(R.string.jump_call_btn_custom, "School Office")));
        TextView badge = main.findViewById(R.id.tab_bar_list_badge);
        // The badge fills only once the events fetch has answered, so it is awaited; 2 is the
        // unread count the test expects for this organization.
        Backend.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.tab_bar_check_in_btn_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tab_bar_settings_btn_container).getVisibility());

        main.findViewById(R.id.jump_report_btn).performClick();
        assertStarted(main, ECSharedReportActivity.class);
        main.findViewById(R.id.jump_powered_container_rl).performClick();
        Intent powered = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, powered.getAction());
        // The data string doubles as the failure message, so a wrong link is printed.
        assertTrue(powered.getDataString(), powered.getDataString().contains("type=app_powered"));
        main.findViewById(R.id.tab_bar_list_btn).performClick();
        // Whichever list class ECUISDK is set to at this point.
        assertStarted(main, ECUISDK.getMessageListClass());
        main.findViewById(R.id.tab_bar_more_btn).performClick();
        assertStarted(main, ECMoreActivity.class);
    }

    /** The ticket tab opens the organization's ticket page; once no organization is left it opens nothing. */
    @Test
    public void ticketTabOpensTheTicketPageWhileThereIsAnOrganization() {
        signUp(101);
        ECSharedMainActivity main = launchMain(app, null).get();
        // Drops any start made during launch, so only the tap's intent is read.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.tab_bar_ticket_btn).performClick();
        // The organization's ticket page address as the backend gives it.
        assertEquals("http://127.0.0.1/tickets/lhs", shadowOf(main).getNextStartedActivity().getDataString());

        // Clearing both the joined list and the active organization leaves the tab nothing to
        // open; getNextStartedActivity returns null when nothing was started.
        ECOrganizationHelper.setAppOrgs(app, new ArrayList<>());
        ECOrganizationHelper.removeActiveOrg(app);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.tab_bar_ticket_btn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A launch after onboarding registers the device when no token is kept, and keeps the token. */
    @Test
    public void onboardedLaunchWithoutATokenRegistersTheDevice() {
        // These two preferences mark an onboarded launch of this build's version; no token is
        // stored.
        ECPreferenceManager.putBoolean(app, "onboarding_complete", true);
        ECPreferenceManager.putString(app, "app_version", BuildConfig.VERSION_NAME);
        launchMain(app, null);
        // Passes once the registration answer has stored a token, or fails after Backend.await's
        // 15 seconds.
        Backend.await(() -> ECPreferenceManager.getString(app, "token", null) != null);
    }

    /** A report left unfinished opens again when the app starts. */
    @Test
    public void unfinishedReportReopensOnLaunch() {
        signUp(101);
        // The stored lastActivity names the report screen, so launch starts it again.
        ECPreferenceManager.putString(app, "lastActivity", ECSharedReportActivity.class.getName());
        assertStarted(launchMain(app, null).get(), ECSharedReportActivity.class);
    }

    /** After three days away the user confirms the organization; the screen follows the choice. */
    @Test
    public void afterThreeDaysAwayTheUserConfirmsTheOrganization() {
        signUp(101);
        join(102);
        // The panic prompt is switched off so the organization choice is the latest dialog.
        ECPreferenceManager.putBoolean(app, "dont_show_panic_prompt", true);
        // 80 hours ago, past three days (72 h); 80 * 3600 is 288000 as an int and is widened by
        // the 1000L factor, so nothing overflows.
        ECPreferenceManager.putLong(app, "last_opened_date", System.currentTimeMillis() - 80 * 3600 * 1000L);
        ActivityController<ECSharedMainActivity> controller = launchMain(app, null);
        ECSharedMainActivity main = controller.get();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice cannot be dismissed without picking one.
        assertFalse(shadowOf(choice).isCancelable());
        // Position 1 is the second joined organization, 102, expected to show as Metro Airport.
        choice.getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String shown = texts(main);
        assertTrue(shown.contains("Metro Airport"));
        assertTrue(shown.contains("See something? Report it"));
        assertTrue(shown.contains(app.getString(R.string.jump_call_btn_custom, "Airport Police")));

        // The same dialog count after a stop and restart shows the choice is not asked again on
        // return.
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().restart().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** An organization that allows the system language where the previous one did not restarts the screen. */
    @Test
    @Config(qualifiers = "fr")
    public void changingToAnOrganizationWithOtherLanguagesRestarts() {
        // The fr qualifier sets the system language; moving from 101 to 102 must recreate the
        // screen, so the controller ends up holding a new instance.
        signUp(101);
        join(102);
        ECPreferenceManager.putBoolean(app, "dont_show_panic_prompt", true);
        ActivityController<ECSharedMainActivity> controller = launchMain(app, null);
        ECSharedMainActivity before = controller.get();
        // Tapping the selected organization opens the chooser; position 1 picks 102.
        before.findViewById(R.id.jump_selected_org_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(102, (int) ECOrganizationHelper.getActiveOrg(app).id);
        assertNotSame(before, controller.get());
        assertTrue(before.isDestroyed());
    }

    @Test
    public void withoutAnOrganizationTheMainScreenAsksForOne() {
        // Registers a device directly, without joining any organization, so the main screen starts
        // with no active one.
        Answer<ECClientData> client = new Answer<>();
        ECSDK.register(app, client, new ECUserData(app), null);
        ECPreferenceManager.putString(app, "token", client.await().result.token);
        ECPreferenceManager.putBoolean(app, "onboarding_complete", true);
        ECPreferenceManager.putString(app, "app_version", BuildConfig.VERSION_NAME);
        ECSharedMainActivity main = launchMain(app, null).get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.organization_required_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button sends the user to settings to pick an organization.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertStarted(main, ECSettingsActivity.class);
        main.findViewById(R.id.jump_report_btn).performClick();
        // With no organization the report button starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void moreOffersSettingsCheckInSharingLinksVersionAndDevOptions() {
        signUp(101);
        ECSharedMainActivity main = launchMain(app, null).get();
        main.findViewById(R.id.tab_bar_more_btn).performClick();
        ActivityController<ECMoreActivity> more = Robolectric.buildActivity(ECMoreActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Laid out tall so every More row is bound and row can find it.
        RecyclerView list = layout(more.get().findViewById(R.id.more_item_fragment));
        String shown = texts(more.get());
        // The version row joins the label, a colon, the version name, a dot and the version code,
        // with no spaces.
        assertTrue(shown.contains(app.getString(R.string.more_version) + ":" + BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE));
        assertTrue(shown.contains("Dev Options"));

        row(list, app.getString(R.string.text_settings)).performClick();
        assertStarted(more.get(), ECSettingsActivity.class);
        assertFalse(shown.contains(app.getString(R.string.title_activity_ecsky_writer))); // the school has check-in off
        row(list, "Campus Map").performClick();
        assertEquals("http://127.0.0.1/campus-map.pdf", shadowOf(more.get()).getNextStartedActivity().getDataString());
        row(list, app.getString(R.string.more_share_app)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // e-mail
        // E-mail goes through a chooser, so the text sits in the wrapped EXTRA_INTENT; the link
        // must carry app_share and no token.
        String shared = shadowOf(more.get()).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("type=app_share") && !shared.contains("token"));
        row(list, app.getString(R.string.more_share_app)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // SMS
        Intent sms = shadowOf(more.get()).getNextStartedActivity();
        // SMS uses a bare sms: URI with the text in the sms_body extra.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("type=app_share"));

        // Dev mode is on here, since the row offers to disable it; the tap turns the debug flag
        // off.
        row(list, "Disable Dev Mode").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ECSDKConfig.getIsDebug());
        // Laid out again so the list rebinds its rows before the texts are read.
        layout(more.get().findViewById(R.id.more_item_fragment));
        assertFalse(texts(more.get()).contains("Disable Dev Mode"));
    }

    /** A link to an organization the user has not joined, on a cold start: join first, then report. */
    @Test
    public void linkToAnOrganizationNotJoinedJoinsItThenOpensTheReport() {
        signUp(101);
        ECPreferenceManager.putBoolean(app, "dont_show_panic_prompt", true);
        List<ECOrganizationData> known = ECOrganizationHelper.getAvailableAppOrgs(app);
        // A cold start with a link to an organization not joined yet; type, loc and ref come as
        // query parameters.
        ECSharedMainActivity main = launchMain(app, Uri.parse("https://appvendor.example/METRO?type=11&loc=21&ref=flyer")).get();
        // Compared by reference: any new list object counts as the lookup having stored the linked
        // organization.
        Backend.await(() -> ECOrganizationHelper.getAvailableAppOrgs(app) != known);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.join_organization_for_report, "Metro Airport"),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Joining on the positive button, after which the report opens with the link's parameters.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertReport(main, "11", "21", "flyer");
        assertEquals(102, (int) ECOrganizationHelper.getActiveOrg(app).id);
        // Two joined now: 101 and 102.
        assertEquals(2, ECOrganizationHelper.getAppOrgs(app).size());
    }

    /** A link delivered to the running main screen of a member makes that organization active. */
    @Test
    public void linkToAJoinedOrganizationMakesItActiveAndOpensTheReport() {
        signUp(101);
        join(102);
        ActivityController<ECSharedMainActivity> main = launchMain(app, null);
        // Stopped first, so the link reaches a running but backgrounded screen through newIntent,
        // then the screen comes back.
        main.pause().stop();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appvendor.example/MTA?type=12&loc=22&ref=poster")));
        main.restart().resume();
        assertReport(main.get(), "12", "22", "poster");
        assertEquals(102, (int) ECOrganizationHelper.getActiveOrg(app).id);
    }

    /**
     * The report screen must be started with the link's type, loc and ref extras, copied one for
     * one.
     */
    private static void assertReport(Activity main, String type, String loc, String ref) {
        Intent report = assertStarted(main, ECSharedReportActivity.class);
        assertEquals(type, report.getStringExtra("type"));
        assertEquals(loc, report.getStringExtra("loc"));
        assertEquals(ref, report.getStringExtra("ref"));
    }

    /**
     * Polls the started-activity queue, dropping each intent that has no component, until an
     * explicit start appears; that first one must be of the given type and is returned for further
     * checks.
     */
    private static Intent assertStarted(Activity activity, Class<?> type) {
        // A one-slot array so the lambda can hand back the intent it pulled.
        Intent[] next = new Intent[1];
        Backend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null); // skips the permission prompt
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The launcher activity, or the one a link opens (a VIEW intent). */
    static ActivityController<ECSharedMainActivity> launchMain(Context app, Uri link) {
        // Without a link, the package's launch intent as the launcher sends it; with one, an
        // ACTION_VIEW aimed straight at the main activity. setup then runs create through resume.
        Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).setClass(app, ECSharedMainActivity.class);
        return Robolectric.buildActivity(ECSharedMainActivity.class, intent).setup();
    }

    /** Lays a view out on a tall screen, so a list binds all its rows. */
    static <V extends View> V layout(V view) {
        // 1080 by 6000 pixels, exactly, tall enough that a list makes views for all its rows
        // instead of only the first screenful.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        return view;
    }

    /** The first view under root that shows exactly this text. */
    static View withText(View root, String text) {
        // contentEquals compares the characters alone, so styled text still matches, but a text
        // that only contains this one does not.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth first, children in index order, so the first match in that order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing under root matches.
        return null;
    }

    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Only the rows currently attached to the list are searched, which is why layout is run
        // first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        // Fails the test, naming the missing text.
        throw new AssertionError("no row " + text);
    }
}
