/*
 * Builds the More list and acts on its taps. ECMoreItemFragment pulls the rows from getMoreItems
 * and passes each tapped row back to onListFragmentInteraction, which dispatches on the row's
 * action string. Which rows appear depends on resource booleans, the active organization read at
 * build time and the SDK debug flag. The list therefore reflects them only when the fragment's
 * view is created.
 */
package com.dorrono.elertssharedsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationLinkData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationMapData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECBaseActivity;
import com.dorrono.ecsdk.ui.activity.ECCheckInActivity;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.ui.activity.ECSoundPrefsActivity;
import com.dorrono.ecsdk.ui.model.ECUIMoreItem;
import com.dorrono.ecsdk.ui.utility.ECShare;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECURIBuilder;
import com.dorrono.elertssharedsdk.fragments.ECMoreItemFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The More screen: settings and check-in when the build puts them here, the notification sound,
 * sharing the app, the web pages, the active organization's links and maps, and, in dev mode, the
 * row that turns it off.
 */
public class ECMoreActivity extends ECBaseActivity implements ECMoreItemFragment.OnListFragmentInteractionListener {

    /**
     * Action keys that tie each row to its branch in onListFragmentInteraction. WEB rows carry a
     * page key such as "faq" in their url field, and LINK rows carry a full address.
     */
    private static final String SETTINGS = "settings";
    private static final String CHECK_IN = "check_in";
    private static final String SOUND = "sound";
    private static final String SHARE = "share";
    private static final String WEB = "web";
    private static final String LINK = "link";
    private static final String DEV_OFF = "dev_off";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecmore);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists here; its
        // Up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes this screen rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public List<ECUIMoreItem> getMoreItems() {
        List<ECUIMoreItem> items = new ArrayList<>();
        // Null when no organization is active, which keeps check-in visible and adds no link or
        // map rows.
        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(this);
        if (getResources().getBoolean(R.bool.show_more_settings)) {
            items.add(item(getString(R.string.text_settings), R.drawable.ic_main_action_profile, SETTINGS, null));
        }
        // As on the tab bar, an active organization without check-in hides it.
        if (getResources().getBoolean(R.bool.show_more_checkin) && (org == null || org.checkIn)) {
            items.add(item(getString(R.string.title_activity_ecsky_writer), R.drawable.ic_report_location, CHECK_IN, null));
        }
        items.add(item(getString(R.string.more_notification_sound), R.drawable.ic_more_item, SOUND, null));
        items.add(item(getString(R.string.more_share_app), R.drawable.ic_more_item, SHARE, null));
        items.add(item(getString(R.string.more_faq), R.drawable.ic_more_item, WEB, "faq"));
        items.add(item(getString(R.string.privacy), R.drawable.ic_more_item, WEB, "privacy"));

        // Links come before maps, each in the organization's own order, and both open as LINK
        // rows; only the icon differs.
        if (org != null) {
            for (ECOrganizationLinkData link : org.getLinks()) {
                items.add(item(link.name, R.drawable.ic_more_item, LINK, link.url));
            }
            for (ECOrganizationMapData map : org.getMaps()) {
                items.add(item(map.name, R.drawable.more_map_icon, LINK, map.url));
            }
        }

        // Shown only while the SDK is in debug mode.
        if (ECSDKConfig.getIsDebug()) {
            // The adapter puts the "Dev Options" header over the row with exactly this name.
            items.add(item("Disable Dev Mode", R.drawable.ic_more_item, DEV_OFF, null));
        }
        return items;
    }

    /**
     * Resolves the icon resource to a drawable now, once per row.
     */
    private ECUIMoreItem item(String name, int icon, String action, String url) {
        return new ECUIMoreItem(name, ContextCompat.getDrawable(this, icon), action, url);
    }

    @Override
    public void onListFragmentInteraction(ECUIMoreItem item) {
        // An action matching no case does nothing.
        switch (item.action) {
            case SETTINGS:
                startActivity(new Intent(this, ECSettingsActivity.class));
                break;
            case CHECK_IN:
                startActivity(new Intent(this, ECCheckInActivity.class));
                break;
            case SOUND:
                startActivity(new Intent(this, ECSoundPrefsActivity.class));
                break;
            case SHARE:
                // The share address names the active organization's id, or no organization when
                // none is active.
                ECOrganizationData org = ECOrganizationHelper.getActiveOrg(this);
                // A shared link goes to other people, so it carries no token of this device.
                String url = ECURIBuilder.uriForType("share", null, null, org != null ? org.id : null).toString();
                new ECShare().showShareOptionsDlg(url, this, null);
                break;
            case WEB:
                // WEB rows hand their page key to openBrowser, while LINK rows hand their stored
                // address to openBrowserWithString.
                ECUIUtils.openBrowser(this, item.url);
                break;
            case LINK:
                ECUIUtils.openBrowserWithString(this, item.url);
                break;
            case DEV_OFF:
                // The debug API goes off before debug mode. recreate then rebuilds this activity,
                // so the fragment asks getMoreItems again under the new setting.
                ECSDK.enableDebugAPI(false, null, getApplicationContext());
                ECSDK.enableDebugMode(false, getApplicationContext());
                recreate();
                break;
        }
    }
}
