package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECAddOrgActivity;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.ui.activity.ECTopicSelectActivity;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.elertssharedsdk.fcm.ECFirebaseMessagingService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Settings, reached from the main screen's More tab: the profile, the organizations, their topics, the sound. */
public class SettingsTest extends AppTest {

    /** The profile tab of the bottom navigation: the profile is stored and sent with /client.update. */
    @Test
    public void profileIsSavedThroughTheServer() {
        signUp(101);
        Activity settings = openSettings();
        ((BottomNavigationView) settings.findViewById(R.id.settings_bottom_navigation)).setSelectedItemId(R.id.settings_bottom_nav_my_info);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_org_management_container).getVisibility());
        ((EditText) settings.findViewById(R.id.profile_first_name_tv)).setText("Ann");
        ((EditText) settings.findViewById(R.id.profile_phone_tv)).setText("5550100");
        settings.onBackPressed();
        Backend.await(settings::isFinishing); // only once /client.update and /organization.join succeeded
        assertEquals("5550100", new ECUserData(app).phone);
    }

    /**
     * A star makes an organization active; its topics are listed, and unchecking one unsubscribes it. Leaving the
     * active organization: the server drops it and the other one becomes active.
     */
    @Test
    public void organizationIsMadeActiveItsTopicsChangedAndLeft() {
        signUp(101);
        join(102);
        Activity settings = openSettings();
        // on the first visit every topic of an organization is subscribed once
        Backend.await(() -> shown(settings).contains("Delays,Security notices"));
        row(settings, "Metro Airport").findViewById(R.id.selected_org_IB).performClick();
        assertEquals(102, ECOrganizationHelper.getActiveOrg(app).id);

        row(settings, "Metro Airport").findViewById(R.id.subscribed_alert_topics_btn).performClick();
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        layout(cancelled.getWindow().getDecorView());
        cancelled.getListView().performItemClick(null, 0, 0);
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // a change given up with Cancel is not kept
        row(settings, "Metro Airport").findViewById(R.id.subscribed_alert_topics_btn).performClick();
        AlertDialog topics = (AlertDialog) ShadowDialog.getLatestDialog();
        layout(topics.getWindow().getDecorView());
        assertTrue(topics.getListView().isItemChecked(0));
        topics.getListView().performItemClick(null, 0, 0); // "Delays"
        topics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> shown(settings).contains("\nSecurity notices\n"));
        assertEquals(Collections.singletonList("Security notices"), subscribedAtServer(102));

        row(settings, "Metro Airport").findViewById(R.id.delete_org_btn).performClick();
        Backend.await(() -> !shown(settings).contains("Metro Airport"));
        assertEquals(101, ECOrganizationHelper.getActiveOrg(app).id);
        assertEquals(Collections.singletonList(101), atServer("joined"));

        // leaving the last one leaves none active
        row(settings, "Lincoln High School").findViewById(R.id.delete_org_btn).performClick();
        Backend.await(() -> !shown(settings).contains("Lincoln High School"));
        assertNull(ECOrganizationHelper.getActiveOrg(app));
    }

    /**
     * Settings adds another organization on its own screen, with its group code; leaving that screen joins it, and
     * stays on it with the app's word for a wrong code.
     */
    @Test
    public void anotherOrganizationIsAddedWithItsGroupCode() {
        signUp(101);
        Activity settings = openSettings();
        Activity add = addOnItsScreen(settings, "Harbor Logistics");
        View harbor = row(add, "Harbor Logistics");
        ((Switch) withText(harbor, app.getString(R.string.profile_employee))).setChecked(true);
        EditText code = harbor.findViewById(R.id.org_info_field_tv);
        code.setText("DOCK-7");
        add.onBackPressed();
        Backend.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.invalid_group_code)));
        assertFalse(add.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        code.setText("HARBOR42");
        add.onBackPressed();
        Backend.await(add::isFinishing);
        assertTrue(atServer("joined").contains(103));
        assertTrue(shown(settings).contains("Harbor Logistics"));
    }

    /** A wrong group code: the server refuses the join, settings shows its answer and stays open. */
    @Test
    public void wrongGroupCodeShowsTheServersAnswer() {
        signUp(101);
        ECOrganizationData harbor = available(103);
        harbor.registrationFields.get(0).value = "HARBOR42";
        join(103);
        Activity settings = openSettings();
        EditText code = row(settings, "Harbor Logistics").findViewById(R.id.org_info_field_tv);
        assertEquals("HARBOR42", code.getText().toString());
        code.setText("HARBOR24");
        settings.onBackPressed();
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.invalid_group_code)));
        assertFalse(settings.isFinishing());
    }

    /**
     * An organization awaiting activation is listed apart, and only there: resend asks the server again, delete
     * withdraws it.
     */
    @Test
    public void notActivatedOrganizationIsResentOrRemoved() {
        signUp(101);
        Activity settings = openSettings();
        Activity add = addOnItsScreen(settings, "Downtown District");
        add.onBackPressed();
        Backend.await(() -> add.isFinishing() && shown(settings).split("Downtown District", -1).length == 2);
        assertNotNull(row(settings, "Downtown District").findViewById(R.id.private_org_resend_activation_btn));
        assertFalse(ECOrganizationHelper.getAppOrgs(app).contains(available(104)));
        row(settings, "Downtown District").findViewById(R.id.private_org_resend_activation_btn).performClick();
        Backend.await(() -> !shown(settings).contains("Downtown District"));
        assertEquals(Collections.singletonList(104), atServer("notActivated"));

        Activity again = openSettings();
        Backend.await(() -> shown(again).contains("Downtown District"));
        row(again, "Downtown District").findViewById(R.id.delete_private_org_btn).performClick();
        Backend.await(() -> !shown(again).contains("Downtown District"));
        assertTrue(atServer("notActivated").isEmpty());
        assertEquals(Collections.singletonList(101), atServer("joined"));
        assertFalse(ECOrganizationHelper.getAppOrgs(app).contains(available(104)));
    }

    /** The topic step lists the active organization's topics: a tap subscribes, a second tap unsubscribes. */
    @Test
    public void topicsAreSubscribedInTheTopicStep() {
        signUp(101);
        ECPreferenceManager.putBoolean(app, "topics_complete", false);
        ECPreferenceManager.putBoolean(app, "onboarding_complete", false);
        Activity topics = follow(launch());
        assertTrue(topics instanceof ECTopicSelectActivity);
        Backend.await(() -> shown(topics).contains("Weather closings"));
        View weather = withText(topics.getWindow().getDecorView(), "Weather closings");
        View mark = weather.findViewById(R.id.selected_checkmark);
        weather.performClick();
        Backend.await(() -> mark.getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("Weather closings"), subscribedAtServer(101));
        weather.performClick();
        Backend.await(() -> mark.getVisibility() == View.INVISIBLE);
        assertTrue(subscribedAtServer(101).isEmpty());
        shadowOf(topics).clickMenuItem(R.id.action_topics_next);
        assertTrue(ECPreferenceManager.getBoolean(app, "topics_complete", false) && topics.isFinishing());
    }

    /** The sound picked is kept, marked when the list opens again, and set on the notifications of the next push. */
    @Test
    public void chosenSoundIsKeptAndUsedByNotifications() {
        signUp(104); // awaiting activation: no alerts reach the app yet
        ListActivity sounds = (ListActivity) start(moreItem(launch(), R.string.more_notification_sound));
        layout(sounds.getWindow().getDecorView());
        sounds.getListView().performItemClick(sounds.getListView().getChildAt(2), 2, 2); // "Red alert"
        assertEquals(View.VISIBLE, sounds.getListView().getChildAt(2).findViewById(R.id.sound_list_Img).getVisibility());

        ListActivity again = (ListActivity) start(moreItem(launch(), R.string.more_notification_sound));
        layout(again.getWindow().getDecorView());
        ListView list = again.getListView();
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.sound_list_Img).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.sound_list_Img).getVisibility());
        // the marked row, shown again for another sound, loses its mark
        View marked = list.getChildAt(2);
        again.getListAdapter().getView(0, marked, list);
        assertEquals(View.INVISIBLE, marked.findViewById(R.id.sound_list_Img).getVisibility());

        join(101); // the alerts of another organization come with the next push
        Robolectric.buildService(ECFirebaseMessagingService.class, new Intent().putExtra("msg", "alert")).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Backend.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        String channel = shadowOf(notifications).getAllNotifications().get(0).getChannelId();
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/red_alert"),
                notifications.getNotificationChannel(channel).getSound());
    }

    /** Opens settings' add-organization screen and picks this organization there. */
    private static Activity addOnItsScreen(Activity settings, String name) {
        settings.findViewById(R.id.add_org_btn).performClick();
        Activity add = follow(settings);
        assertTrue(add instanceof ECAddOrgActivity);
        add.findViewById(R.id.add_org_btn).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        layout(picker);
        withText(picker, name).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        return add;
    }

    private Activity openSettings() {
        Activity settings = start(moreItem(launch(), R.string.text_settings));
        assertTrue(settings instanceof ECSettingsActivity);
        return settings;
    }

    /** Taps the item of the More screen that has this title; returns what it starts. */
    static Intent moreItem(Activity main, int title) {
        main.findViewById(R.id.tab_bar_more_btn).performClick();
        Activity more = follow(main);
        layout(more.getWindow().getDecorView());
        withText(more.getWindow().getDecorView(), more.getString(title)).performClick();
        return shadowOf(more).getNextStartedActivity();
    }

    private ECOrganizationData available(int id) {
        for (ECOrganizationData org : ECOrganizationHelper.getAvailableAppOrgs(app)) {
            if (org.id == id) {
                return org;
            }
        }
        throw new AssertionError(id);
    }

    /** The ids of the organizations that the server lists under this key. */
    private List<Integer> atServer(String key) {
        Answer<Map<String, List<ECOrganizationData>>> orgs = new Answer<>();
        ECSDK.listOrganizations(app, orgs, new ECClientData(app), true);
        List<Integer> ids = new ArrayList<>();
        for (ECOrganizationData org : orgs.await().result.get(key)) {
            ids.add(org.id);
        }
        return ids;
    }

    private List<String> subscribedAtServer(int orgId) {
        Answer<Map<String, List<ECTopicData>>> topics = new Answer<>();
        ECSDK.listTopics(app, topics, new ECClientData(app), Collections.singletonList(available(orgId)));
        List<String> names = new ArrayList<>();
        for (ECTopicData topic : topics.await().result.get(String.valueOf(orgId))) {
            if (topic.subscribed) {
                names.add(topic.name);
            }
        }
        return names;
    }

    /** Measures and lays out a view tree, as a frame would, so that lists bind their rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** What a screen shows once laid out. */
    static String shown(Activity activity) {
        layout(activity.getWindow().getDecorView());
        return texts(activity);
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder(view instanceof TextView ? "\n" + ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The view that shows this text, or the nearest of its parents that takes taps. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            for (View tapped = root; tapped != null; tapped = tapped.getParent() instanceof View ? (View) tapped.getParent() : null) {
                if (tapped.hasOnClickListeners()) {
                    return tapped;
                }
            }
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows this text. */
    private static View row(Activity activity, String text) {
        layout(activity.getWindow().getDecorView());
        View row = withText(activity.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
