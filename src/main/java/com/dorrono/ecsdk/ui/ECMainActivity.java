/*
 * Hosts the SDK's main screen: it inflates the jump layout with an ECJumpFragment, wires the
 * report, call and powered-by controls and subscribes to EventBus for organization changes. When
 * the Play Services check passes, it fetches the event list and runs local unread-count and expiry
 * housekeeping. Links arriving through onNewIntent can switch the active organization by short
 * code and record in preferences whether the activity was opened from a link. registerDevice
 * registers only when no token is stored, and RegisterListener stores the returned token through
 * saveClientData.
 */
package com.dorrono.ecsdk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.activity.ECBaseActivity;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.ui.fragments.ECJumpFragment;
import com.dorrono.ecsdk.ui.fragments.ECMainListFragment;
import com.dorrono.ecsdk.ui.utility.ECPhoneHelper;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.dorrono.ecsdk.utils.ECUtils;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class ECMainActivity extends ECBaseActivity implements ECMainListFragment.OnFragmentInteractionListener {

    public CharSequence mTitle;
    public TextView callBtnTitle;
    public TextView reportBtnTitle;
    public LinearLayout reportBtn;
    public LinearLayout callBtn;
    public RelativeLayout poweredContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exposes this activity to other SDK code through the static ECUISDK field.
        ECUISDK.mainActivity = this;

        Intent intent = getIntent();

        // finish() only schedules the close, so the rest of onCreate still runs for an EXIT
        // intent.
        if (intent.getBooleanExtra("EXIT", false)) finish();

        // Required for onEvent to receive ECOrganizationChangedEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // The layout must be set before setupFragment and the findViewById calls below, which look
        // up ids inside it.
        setContentView(R.layout.activity_ecjump);
        setupFragment();
        // small report/call buttons
        reportBtn = findViewById(R.id.jump_report_btn);
        reportBtn.setOnClickListener((View v) -> {
            reportBtnAction();
        });
        reportBtnTitle = findViewById(R.id.jump_report_tv);

        callBtn = findViewById(R.id.jump_call_btn);
        callBtn.setOnClickListener((View v) -> {
            callBtnAction();
        });

        callBtnTitle = findViewById(R.id.jump_call_tv);
        // A boolean resource decides whether the bottom powered-by container is shown or removed
        // from the layout.
        findViewById(R.id.jump_powered_bottom_container).setVisibility(getResources().getBoolean(R.bool.jump_powered_at_bottom) ? View.VISIBLE : View.GONE);

        poweredContainer = findViewById(R.id.jump_powered_container_rl);
        poweredContainer.setOnClickListener(this::openPoweredByLink);

        // Push setup, title capture and the initial fetch run only when the check passes;
        // otherwise a dialog asks the user to update Google services.
        if (ECUIUtils.checkPlayServices(this)) {
            setupPushService();

            mTitle = getTitle();

            doInitialChecks();
        } else {
            ECUIUtils.showGenericDialog(getString(R.string.update_google_services),this);
        }
    }

    public void showCorrectActivity() {

    }

    public void setupFragment() {
        try {
            // commitAllowingStateLoss lets the replace go through even after state is saved, and
            // any exception from the transaction is swallowed.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, new ECJumpFragment());

            transaction.commitAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    public void setupPushService() {

    }

    public void doInitialChecks() {
        // Starts the event-list fetch, then loads the unread message count and deletes expired
        // messages from the local database.
        ECSDKHelper.getInstance().apiEventList(this);
        ECDBLoader.getInstance(this).loadUnreadMessageCount(0, false);
        ECDBLoader.getInstance(this).deleteExpiredMessages();
    }


    /**
     * Listener passed to ECSDK.register by registerDevice; it saves non-null client data and logs
     * an error when the result is null.
     */
    public class RegisterListener implements ECAPIListener<ECClientData> {

        @Override
        public void onAPIProgress(long bytesDownloaded, long totalBytes) {

        }

        @Override
        public void onAPICompleted(ECClientData clientData) {
            if (clientData != null) {
                saveClientData(clientData);
            } else {
                Timber.log(Log.ERROR, "Didn't get expected Register object.");
            }
        }

        @Override
        public void onAPIError(ECError error) {
            Timber.tag("DORRONO_SDKUI").log(Log.ERROR, error.errorMessage);
        }

    }

    /**
     * Completion with the organization map is ignored and only errors are logged.
     */
    public class AppConfigListener implements ECAPIListener<Map<String, List<ECOrganizationData>>> {

        @Override
        public void onAPIProgress(long bytesReceived, long totalBytes) {

        }

        @Override
        public void onAPICompleted(Map<String, List<ECOrganizationData>> organizations) {

        }

        public void onAPIError(ECError error) {
            Timber.log(Log.ERROR, error.errorMessage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Returns false at once when there is no active organization, while the non-cancelable dialog
     * stays open; its only button opens ECSettingsActivity.
     */
    public boolean hasActiveOrganization() {
        boolean hasOrg = ECOrganizationHelper.getActiveOrg(this) != null;

        if (!hasOrg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Captured because inside the anonymous listener this refers to the listener, not the
            // activity.
            final ECMainActivity thisActivity = this;
            builder.setMessage(getString(R.string.organization_required_message))
                    .setTitle(getString(R.string.organization_required_title))
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    Intent i = new Intent();
                                    i.setClass(thisActivity, ECSettingsActivity.class);
                                    startActivity(i);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return hasOrg;
    }

    /**
     * Runs each time the activity returns to the front, rechecking Play Services and refreshing
     * the UI.
     */
    protected void onResume() {
        super.onResume();

        showCorrectActivity();

        ECUIUtils.checkPlayServices(this);
        updateUI();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public void updateUI() {

    }

    public void callBtnAction() {
        // Test devices get a dialog and return before any call prompt is shown.
        if (ECUtils.isTestDevice(this)) {
            ECUIUtils.showGenericDialog("Test devices can't use this feature",this);
            return;
        }

        ECPhoneHelper.showCallPrompt(this);
    }

    public void reportBtnAction() {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    public void openPoweredByLink(View view) {
        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(this);

        // The active organization's type is passed when there is one, otherwise null.
        ECUIUtils.openBrowser(this, "powered", org != null ? org.orgType : null);
    }


    @Override
    public void onMainListFragmentAttach(int sectionNumber) {
        // Requires an active organization, because its name is read straight from getActiveOrg.
        mTitle = ECOrganizationHelper.getActiveOrg(this).name;

    }

    /**
     * ThreadMode.MAIN makes EventBus deliver this on the main thread, so updateUI may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECOrganizationChangedEvent organizationChangedEvent) {

        updateUI();
    }

    public void restoreActionBar() {
        // Keeps the previous mTitle when no organization is active, and does nothing further when
        // there is no action bar.
        if (ECOrganizationHelper.getActiveOrg(this) != null)
            mTitle = ECOrganizationHelper.getActiveOrg(this).name;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    public void registerDevice() {
        ECUserData userData = new ECUserData();

        userData.deviceId = ECUtils.getDeviceId(this);

        ECAPIListener<ECClientData> listener = new RegisterListener();
        // Registers only when no "token" preference exists; once saveClientData stores one, later
        // calls do nothing.
        if (ECPreferenceManager.getString(this, "token", null) == null) {
            ECSDK.register(this, listener, userData, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Checked before super.onNewIntent, so an EXIT intent closes the activity without touching
        // the link state.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        super.onNewIntent(intent);
        // onStart reads the link from getIntent()
        setIntent(intent);
        // Reset first and set true only after a link with a scheme is processed, e.g. an intent
        // without data leaves it false.
        ECPreferenceManager.putBoolean(this, "open_from_app_link", false);
        Uri data = intent.getData();

        if (data == null || data.getScheme() == null) return;

        processOpenAppUrl(data);
        ECPreferenceManager.putBoolean(this, "open_from_app_link", true);
    }

    public void processOpenAppUrl(Uri uri) {
        // By default the host itself is the code to match, e.g. a custom-scheme link whose host is
        // an organization short code.
        String path = uri.getHost();

        if (path == null)
            return;

        // web links carry the organization short code as the first path segment
        if (path.contains("appvendor.example")) {
            List<String> segments = uri.getPathSegments();
            // A web link with no path segments returns without changing the organization.
            if (segments.isEmpty()) return;
            path = segments.get(0);
        }


        List<ECOrganizationData> organizations = ECOrganizationHelper.getAppOrgs(this);
        // Matching only happens when more than one organization exists, and it ignores case; the
        // loop does not stop at a match, so the last organization with that short code becomes
        // active.
        if (organizations != null && organizations.size() > 1) {
            for (ECOrganizationData org : organizations) {
                if (path.equalsIgnoreCase(org.shortCode)) {
                    ECOrganizationHelper.setActiveOrg(this, org);
                }
            }
        }


    }


    public void saveClientData(ECClientData clientData) {
        // Stored under the same "token" key that registerDevice checks before registering.
        ECPreferenceManager.putString(this, "token", clientData.token);

    }
}
