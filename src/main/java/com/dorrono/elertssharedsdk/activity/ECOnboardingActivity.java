/*
 * Walks a new user through onboarding as a chain of steps driven by stored preference flags:
 * onResume calls showStep, which starts the first step whose flag is unset. Welcome, EULA and
 * topics are separate activities whose results come back through onActivityResult. Profile and
 * organizations are fragments whose Next button sends a server request, and each request reports
 * to a StepListener that stores the step's flag and calls showStep again. mWaiting is shared by
 * all these paths and must be set whenever a dialog or request is pending, or the next onResume
 * would start the same step a second time.
 */
package com.dorrono.elertssharedsdk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECRegistrationFieldData;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECBaseActivity;
import com.dorrono.ecsdk.ui.activity.ECEulaActivity;
import com.dorrono.ecsdk.ui.activity.ECTopicSelectActivity;
import com.dorrono.ecsdk.ui.activity.ECWelcomeActivity;
import com.dorrono.ecsdk.ui.fragments.ECAddOrganizationFragment;
import com.dorrono.ecsdk.ui.fragments.ECProfileFragment;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.dorrono.elertssharedsdk.ECSharedMainActivity;
import com.dorrono.elertssharedsdk.fcm.ECFirebaseMessagingService;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * First-run walk through: welcome, EULA, profile (which registers the device), organizations
 * (joined on the server), topics, then the location and notification prompts. Each step stores its
 * flag, so an interrupted onboarding resumes at the first step not done; the last one stores
 * "onboarding_complete". Back leaves the app.
 */
public class ECOnboardingActivity extends ECBaseActivity implements EasyPermissions.PermissionCallbacks,
        ECProfileFragment.OnFragmentInteractionListener, ECAddOrganizationFragment.OnFragmentInteractionListener {

    /**
     * Request codes that tell onActivityResult which sub-activity returned; PERMISSIONS_CODE tags
     * the permission request.
     */
    private static final int REQUEST_WELCOME = 1;
    private static final int REQUEST_EULA = 2;
    private static final int REQUEST_TOPICS = 3;
    private static final int PERMISSIONS_CODE = 123;

    /**
     * Set while a dialog or a request of the current step is open, so onResume does not start a
     * step again.
     */
    private boolean mWaiting = false;
    /**
     * Kept only in memory, so a recreated activity asks for the permissions again before it can
     * finish.
     */
    private boolean mPermissionsAsked = false;
    /**
     * Dialog from the latest showLoading, closed by the request's listener or in onDestroy.
     */
    private AlertDialog mLoadingDialog;

    /**
     * True until the last step stores onboarding_complete. A missing flag reads as false, so a
     * fresh install shows onboarding.
     */
    public static boolean shouldShowOnboarding(Context context) {
        return !ECPreferenceManager.getBoolean(context, "onboarding_complete", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_econboarding);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Next only acts while the profile or organization fragment is shown; the other steps move
        // on by themselves.
        findViewById(R.id.onboarding_next_btn).setOnClickListener(v -> nextAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a flag stored there is already seen when the
        // next step is chosen here.
        showStep();
    }

    @Override
    protected void onDestroy() {
        // Keeps the dialog's window from outliving the activity when it closes mid-request.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean done(String flag) {
        return ECPreferenceManager.getBoolean(this, flag, false);
    }

    private void showStep() {
        // Returns while a request or the EULA dialog is pending, or while the activity is closing.
        // Otherwise the first unset flag in this chain picks the step.
        if (mWaiting || isFinishing()) {
            return;
        }
        if (!done("welcome_complete")) {
            startActivityForResult(new Intent(this, ECWelcomeActivity.class), REQUEST_WELCOME);
        } else if (!done("eula_accepted")) {
            startActivityForResult(new Intent(this, ECEulaActivity.class), REQUEST_EULA);
        } else if (!done("profile_complete")) {
            showFragment(ECProfileFragment.class, R.string.settings_nav_my_info);
        } else if (!done("organization_complete")) {
            if (getResources().getBoolean(R.bool.SHOW_ORG_SELECTION)) {
                showFragment(ECAddOrganizationFragment.class, R.string.settings_nav_organizations);
            } else {
                joinOfferedOrganizations();
            }
        } else if (!done("topics_complete")) {
            // No branch of onActivityResult stores topics_complete, so this step starts again on
            // every resume until that flag is set.
            startActivityForResult(new Intent(this, ECTopicSelectActivity.class), REQUEST_TOPICS);
        } else if (!mPermissionsAsked) {
            askPermissions();
        } else {
            // Stored before finish so shouldShowOnboarding returns false from then on.
            ECPreferenceManager.putBoolean(this, "onboarding_complete", true);
            // The main screen asked for the events before there was a token.
            ECSDKHelper.getInstance().apiEventList(this);
            finish();
        }
    }

    private void showFragment(Class<? extends Fragment> fragmentClass, int title) {
        setTitle(title);
        // A fragment of the right class already in the container, such as one restored after
        // rotation, is left in place so its input survives.
        if (!fragmentClass.isInstance(getSupportFragmentManager().findFragmentById(R.id.onboarding_container))) {
            getSupportFragmentManager().beginTransaction().replace(R.id.onboarding_container, fragmentClass, null).commit();
        }
    }

    private void nextAction() {
        Fragment step = getSupportFragmentManager().findFragmentById(R.id.onboarding_container);
        // An invalid form sends nothing and stays on the step.
        if (step instanceof ECProfileFragment && ((ECProfileFragment) step).isValid()) {
            sendProfile();
        } else if (step instanceof ECAddOrganizationFragment && ((ECAddOrganizationFragment) step).isValid()) {
            joinOrganizations();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the welcome screen marks it done, whatever the result code.
        if (requestCode == REQUEST_WELCOME) {
            ECPreferenceManager.putBoolean(this, "welcome_complete", true);
        } else if (requestCode == REQUEST_EULA) {
            // Set before the dialog so the onResume that follows this result does not start the
            // EULA activity again beneath it.
            mWaiting = true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.eula_header)
                    .setMessage(R.string.eula_accept_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_accept, (dialog, which) -> {
                        mWaiting = false;
                        ECPreferenceManager.putBoolean(this, "eula_accepted", true);
                        showStep();
                    })
                    .setNeutralButton(R.string.eula_read_again, (dialog, which) -> {
                        // Clearing mWaiting without storing the flag sends showStep back to the
                        // EULA activity.
                        mWaiting = false;
                        showStep();
                    })
                    .setNegativeButton(R.string.text_decline, (dialog, which) -> leaveApp())
                    .show();
        }
    }

    /**
     * Stores the profile and registers the device with it, or updates the registered client.
     */
    private void sendProfile() {
        ECUserData userData = new ECUserData(this);
        userData.deviceId = ECUtils.getDeviceId(this);
        showLoading();
        String token = ECPreferenceManager.getString(this, "token", null);
        // A device with a stored token gets its client updated instead of a second registration.
        // StepListener stores a token only when the call returns an ECClientData.
        if (token == null) {
            ECSDK.register(this, new StepListener<>("profile_complete"), userData, null);
        } else {
            ECSDK.clientUpdate(this, new StepListener<>("profile_complete"), userData, new ECClientData(token));
        }
    }

    private void joinOrganizations() {
        showLoading();
        // Sends all organizations the app currently holds; success sets organization_complete
        // through StepListener.
        ECSDK.joinOrganizations(this, new StepListener<>("organization_complete"), new ECClientData(this), ECOrganizationHelper.getAppOrgs(this));
    }

    /**
     * Without organization selection the app joins what the server offers, with the profile's group
     * code on the active organization as the settings screen sends it.
     */
    private void joinOfferedOrganizations() {
        showLoading();
        // A null flag with onAPICompleted overridden: success stores nothing and goes on to
        // joinOrganizations. An error still reaches StepListener.onAPIError and leaves the step.
        ECOrganizationHelper.apiOrganizationList(this, true, new StepListener<Map<String, List<ECOrganizationData>>>(null) {
            @Override
            public void onAPICompleted(Map<String, List<ECOrganizationData>> result) {
                Context context = ECOnboardingActivity.this;
                // Only an empty selection is filled, with every organization the server offered;
                // an existing selection is kept.
                if (ECOrganizationHelper.getAppOrgs(context).isEmpty()) {
                    ECOrganizationHelper.setAppOrgs(context, ECOrganizationHelper.getAvailableAppOrgs(context));
                }
                String groupCode = new ECUserData(context).groupCode;
                ECOrganizationData org = ECOrganizationHelper.getActiveOrg(context);
                if (org != null && groupCode != null && !groupCode.isEmpty()) {
                    ECRegistrationFieldData regField = new ECRegistrationFieldData();
                    regField.id = 1;
                    regField.name = "group_code";
                    regField.value = groupCode;
                    if (org.registrationFields == null) org.registrationFields = new ArrayList<>();
                    // Removing before adding replaces an entry that equals this one instead of
                    // listing it twice.
                    org.registrationFields.remove(regField);
                    org.registrationFields.add(regField);
                }
                // Closed here because joinOrganizations opens its own dialog. mWaiting stays true
                // across the hand-off, since showLoading sets it again.
                mLoadingDialog.dismiss();
                joinOrganizations();
            }
        });
    }

    private void askPermissions() {
        // Set before the request, so the showStep from the permission callbacks goes on to the
        // final branch.
        mPermissionsAsked = true;
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33). Below that,
        // push counts as accepted without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            ECPreferenceManager.putBoolean(this, "push_accepted", true);
            ECPreferenceManager.putBoolean(this, "13_push_accepted", true);
        }
        EasyPermissions.requestPermissions(this, getString(R.string.permissions_location_description), PERMISSIONS_CODE, perms.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the answer into onPermissionsGranted and onPermissionsDenied.
        // When both run, the second showStep returns at once because the first has already
        // finished the activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Either location permission is enough to record acceptance and start GPS.
        if (perms.contains(Manifest.permission.ACCESS_FINE_LOCATION) || perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ECPreferenceManager.putBoolean(this, "location_accepted", true);
            ECUISDK.startGPS();
        }
        // Registers with FCM only on a granted notification permission.
        if (perms.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            ECPreferenceManager.putBoolean(this, "push_accepted", true);
            ECPreferenceManager.putBoolean(this, "13_push_accepted", true);
            ECFirebaseMessagingService.registerFCM(this);
        }
        showStep();
    }

    /**
     * A refused notification permission leaves "push_accepted" set, so the main screen explains
     * and asks once more.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (perms.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            ECPreferenceManager.putBoolean(this, "push_accepted", true);
            ECPreferenceManager.putBoolean(this, "13_push_accepted", false);
        }
        showStep();
    }

    @Override
    public void onBackPressed() {
        // Back never returns to an earlier step; it leaves the app as declining the EULA does.
        leaveApp();
    }

    /**
     * Closes the main screen below too, so the unfinished onboarding does not start again at once.
     */
    private void leaveApp() {
        Intent intent = new Intent(this, ECSharedMainActivity.class);
        intent.putExtra("EXIT", true);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to the existing main activity and removes
        // the activities above it, instead of starting a new main screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void showLoading() {
        mWaiting = true;
        // Each call builds a new dialog and replaces the field, so listeners dismiss the most
        // recent one.
        mLoadingDialog = new SpotsDialog.Builder().setContext(this).setMessage(" ").build();
        mLoadingDialog.show();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Ends the request of a step: on success stores the token a registration returns and the
     * step's flag, then goes on; on error shows it and stays on the step.
     */
    private class StepListener<T> implements ECAPIListener<T> {
        /**
         * Preference key stored on success; it is null only for the organization list request,
         * which overrides onAPICompleted.
         */
        private final String flag;

        StepListener(String flag) {
            this.flag = flag;
        }

        @Override
        public void onAPIProgress(long current, long total) {
        }

        @Override
        public void onAPICompleted(T result) {
            mLoadingDialog.dismiss();
            mWaiting = false;
            // Only results that are ECClientData, such as a registration's, replace the stored
            // token.
            if (result instanceof ECClientData) {
                ECPreferenceManager.putString(ECOnboardingActivity.this, "token", ((ECClientData) result).token);
            }
            // The flag is stored before showStep so that it picks the following step.
            ECPreferenceManager.putBoolean(ECOnboardingActivity.this, flag, true);
            showStep();
        }

        @Override
        public void onAPIError(ECError error) {
            mLoadingDialog.dismiss();
            mWaiting = false;
            // The server's invalid-group-code message, in any letter case, becomes the localized
            // text, and anything else is shown as sent. No flag is stored, so Next can be pressed
            // again.
            ECUIUtils.showGenericDialog("invalid-group-code".equalsIgnoreCase(error.errorMessage)
                    ? getString(R.string.invalid_group_code) : error.errorMessage, ECOnboardingActivity.this);
        }
    }
}
