/*
 * Main screen activity built on the SDK's ECMainActivity, wiring crash reporting, push
 * registration, deep links and organization prompts around the base screen. On start, a user who
 * has finished onboarding and holds a token gets a refreshed organization list, a possible
 * organization-change prompt after 72 hours away, and restarted sender services for unsent data. A
 * deep link's short code then picks an organization, and the report screen opens either directly
 * or after the user agrees to join. Several preference keys tie the methods together:
 * "last_opened_date" is written in onStop and read in onStart, and "push_accepted" and
 * "13_push_accepted" steer the notification permission flow. Permission results come back through
 * EasyPermissions and are routed by request code.
 */
package com.dorrono.elertssharedsdk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.ECMainActivity;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.activity.ECReportActivity;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.ui.fragments.ECJumpFragment;
import com.dorrono.ecsdk.ui.fragments.ECMainListFragment;
import com.dorrono.ecsdk.utils.ECLocaleManager;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.elertssharedsdk.activity.ECOnboardingActivity;
import com.dorrono.elertssharedsdk.activity.ECSharedReportActivity;
import com.dorrono.elertssharedsdk.fcm.ECFirebaseMessagingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dmax.dialog.SpotsDialog;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Main screen of the app
 */
public class ECSharedMainActivity extends ECMainActivity
        implements ECMainListFragment.OnFragmentInteractionListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the storage permission request. onPermissionsGranted and
     * onPermissionsDenied act only on POST_NOTIFICATION_CODE, so a storage grant or denial has no
     * further effect in this class.
     */
    private final int STORAGE_CODE = 1234;
    /**
     * Request code that marks notification permission results, so the callbacks can update the
     * push flags and register for FCM.
     */
    private final int POST_NOTIFICATION_CODE = 321;
    /**
     * Blur overlay looked up and configured in onCreate through setBlur.
     */
    public BlurView blurView;
    /**
     * Guards against stacking the panic phone prompt, since updateUI can run many times. It is set
     * true after the dialog shows and set false by each of its buttons.
     */
    public boolean showingPhoneRequiredPrompt = false;

    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by onEvent when a language-affecting organization change arrives while the activity is
     * not running; onResume then restarts the screen.
     */
    private boolean restartOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Crashlytics collection and analytics are set up only when the use_fabric flag is true;
        // otherwise mFirebaseAnalytics stays null. This runs before super.onCreate, so it happens
        // before the base class's creation work.
        if (getResources().getBoolean(R.bool.use_fabric)) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(getResources().getBoolean(R.bool.use_fabric));
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        }

        super.onCreate(savedInstanceState);

        // Stores this instance in a static field of the UI SDK.
        ECUISDK.mainActivity = this;

        // The storage permission request happens only in a debug SDK configuration.
        if (ECSDKConfig.getIsDebug()) {
            checkStoragePermission();
        }

        // The blur view is looked up after super.onCreate and comes from the SDK UI resources.
        blurView = findViewById(com.dorrono.ecsdk.ui.R.id.blurView);
        setBlur();
    }

    /**
     * Registers for FCM only when checkPushPermission returns true. Otherwise registration waits
     * for onPermissionsGranted after the user grants the notification permission.
     */
    @Override
    public void setupPushService() {
        if (checkPushPermission()) {
            // Registers for FCM push notifications
             ECFirebaseMessagingService.registerFCM(this);
        }
    }

    /**
     * Blurs the content root with radius 2. The window background is used as the frame clear
     * drawable, so transparent areas of the blurred frame are filled with it.
     */
    private void setBlur() {
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(2f);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both conditions are required: onboarding must be complete and a token must be stored.
        // Without them, only the deep link handling below runs.
        if (ECPreferenceManager.getBoolean(this, "onboarding_complete", false)
                && ECPreferenceManager.getString(this, "token", null) != null) {

            ECOrganizationHelper.apiOrganizationList(this, true, new AppConfigListener());

            // The result is discarded here.
            hasActiveOrganization();

            // If it has been at least 72 hours since they've opened the app then show org change
            Date lastOpenedDate = new Date(ECPreferenceManager.getLong(this, "last_opened_date", (new Date()).getTime()));
            Date now = new Date(DateTimeUtils.currentTimeMillis());
            Duration hoursSinceOpened = new Duration(now.getTime(), lastOpenedDate.getTime());
            if (Math.abs(hoursSinceOpened.getStandardHours()) >= 72) {
                // The fragment may be absent, in which case the prompt is skipped.
                ECJumpFragment fragment = (ECJumpFragment) getSupportFragmentManager().findFragmentById(com.dorrono.ecsdk.ui.R.id.fragment);
                if (fragment != null) {
                    fragment.changeOrgs(false);
                }
            }

            // Pending work left from earlier sessions is resumed: each sender service starts only
            // when its unsent count is above zero.
            if (ECDBLoader.getInstance(this).getUnSentCreatedMessagesCount() > 0) {
                ECSDK.startMessageSenderService();
            }

            if (ECDBLoader.getInstance(this).getUnSentMediaCount() > 0) {
                ECSDK.startMediaSenderService();
            }
        }

        // Handle opening from a link that names an organization short code
        final String action = getIntent().getAction();
        // Runs on every onStart, whether or not the user is logged in, whenever the intent carries
        // both data and an action.
        final Uri data = getIntent().getData();

        if (data != null && action != null) {
            // The last path segment is the default short code, and an "sc" query parameter
            // overrides it. For example, path /x/ABC with sc=XYZ gives XYZ. Every query parameter
            // is also copied for use as report extras.
            String shortCode = data.getLastPathSegment();
            Set<String> queryKeys = data.getQueryParameterNames();
            HashMap<String, String> queryParams = new HashMap<>();
            for (String key : queryKeys) {
                queryParams.put(key, data.getQueryParameter(key));

                if ("sc".equals(key)) {
                    shortCode = data.getQueryParameter(key);
                }
            }
            Timber.d("Uri is: " + data.getPath() + " For Action: " + action);

            // Available organizations are searched first. When that list is null or empty, the
            // lookup falls back to the user's app organizations.
            List<ECOrganizationData> organizations = ECOrganizationHelper.getAvailableAppOrgs(this);
            if (organizations == null || organizations.size() == 0) {
                organizations = ECOrganizationHelper.getAppOrgs(this);
            }

            ECOrganizationData selectedOrganizationData = null;
            // The first organization whose short code list contains the code, or whose single
            // shortCode field equals it, wins.
            for (ECOrganizationData organizationData : organizations) {
                if (organizationData.getShortCodes().contains(shortCode) || Objects.equals(organizationData.shortCode, shortCode)) {
                    selectedOrganizationData = organizationData;
                    break;
                }
            }

            if (selectedOrganizationData != null) {
                Timber.d("Found Org is: %s", selectedOrganizationData.name);
                // Clearing the intent data stops the same link from being processed again on the
                // next onStart. This happens only when an organization matched.
                getIntent().setData(null);

                final ECOrganizationData finalSelectedOrg = selectedOrganizationData;
                // Query parameters become string extras for the report activity.
                Bundle newBundle = new Bundle();
                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    newBundle.putString(entry.getKey(), entry.getValue());
                }

                // If the user already has this organization, it is made active and the report
                // opens straight away. Otherwise a confirmation dialog offers to join first.
                if (ECOrganizationHelper.getAppOrgs(this).contains(selectedOrganizationData)) {
                    ECOrganizationHelper.setActiveOrg(this, selectedOrganizationData);
                    Intent intent = new Intent();
                    intent.setClass(this, ECSharedReportActivity.class);
                    intent.putExtras(newBundle);
                    startActivity(intent);
                } else {
                    final ECSharedMainActivity thisActivity = this;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(String.format(getString(com.dorrono.ecsdk.ui.R.string.join_organization_for_report), selectedOrganizationData.name))
                            .setTitle(com.dorrono.ecsdk.ui.R.string.text_warning)
                            .setCancelable(true)
                            .setNegativeButton(getResources().getString(com.dorrono.ecsdk.ui.R.string.text_cancel), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            })
                            .setPositiveButton(getResources().getString(com.dorrono.ecsdk.ui.R.string.text_join), (dialogInterface, i) -> {
                                Activity activity = thisActivity;
                                if (activity != null) {
                                    // The organization is made active before the join request
                                    // completes.
                                    ECOrganizationHelper.setActiveOrg(activity, finalSelectedOrg);
                                    // A spots dialog with a blank message serves as the loading
                                    // indicator. Every completion and error path below dismisses
                                    // it.
                                    final android.app.AlertDialog loadingDialog = new SpotsDialog.Builder().setContext(thisActivity).setMessage(" ").build();
                                    loadingDialog.show();
                                    // The join call receives the client data and the app
                                    // organization list as it is at call time, after setActiveOrg.
                                    ECClientData clientData = new ECClientData(thisActivity);
                                    ECSDK.joinOrganizations(thisActivity, new ECAPIListener() {
                                        @Override
                                        public void onAPIProgress(long bytesCurrent, long bytesTotal) {
                                        }

                                        @Override
                                        public void onAPICompleted(Object result) {
                                            if (thisActivity != null && Activity.class.isInstance(thisActivity)) {
                                                // After a successful join, the organization list is
                                                // refreshed, and only then does the report open with
                                                // the link's extras. On either error path the
                                                // loading dialog is dismissed and the user stays on
                                                // the main screen.
                                                ECOrganizationHelper.apiOrganizationList(thisActivity, true, new ECAPIListener() {
                                                    @Override
                                                    public void onAPICompleted(Object result) {
                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                        }

                                                        if (thisActivity != null && Activity.class.isInstance(thisActivity)) {
                                                            Intent intent = new Intent();
                                                            intent.setClass(thisActivity, ECSharedReportActivity.class);
                                                            intent.putExtras(newBundle);
                                                            thisActivity.startActivity(intent);
                                                        }
                                                    }

                                                    @Override
                                                    public void onAPIError(ECError ecError) {
                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAPIProgress(long bytesCurrent, long bytesTotal) {
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onAPIError(ECError ecError) {
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                        }
                                    }, clientData, ECOrganizationHelper.getAppOrgs(thisActivity));

                                }
                                // The confirmation dialog closes right after the request starts;
                                // the loading dialog stays up until a callback dismisses it.
                                dialogInterface.dismiss();
                            });
                    alertDialogBuilder.show();
                }
            } else {
                Timber.d("No Found Org!");
            }
        }
    }

    @Override
    public boolean hasActiveOrganization() {
        return super.hasActiveOrganization();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a restart deferred by onEvent while the activity was not running.
        if (restartOnResume) {
            restart();
        }
    }

    /**
     * Sets the call and report button labels from the active organization, falling back to default
     * strings. The button fields are null-checked, so the method is a no-op for them before they
     * exist.
     */
    @Override
    public void updateUI() {

        ECOrganizationData orgData = ECOrganizationHelper.getActiveOrg(this);
        if (callBtnTitle != null) {
            // The organization's phone title is formatted into the custom call label.
            if (orgData != null && orgData.getPhoneTitle() != null) {
                callBtnTitle.setText(getString(com.dorrono.ecsdk.ui.R.string.jump_call_btn_custom, orgData.getPhoneTitle()));
            } else {
                callBtnTitle.setText(getString(com.dorrono.ecsdk.ui.R.string.jump_call_btn_title));
            }
        }

        if (reportBtnTitle != null) {
            if (orgData != null && orgData.reportTitle != null) {
                reportBtnTitle.setText(orgData.reportTitle);
            } else {
                reportBtnTitle.setText(getString(com.dorrono.ecsdk.ui.R.string.jump_report_btn_title));
            }
        }

        // The phone prompt needs all four conditions: panic is enabled for the organization, the
        // user has not opted out, the stored phone is null or empty, and no prompt is already
        // showing.
        if (orgData != null && orgData.enablePanic) {
            if (!ECPreferenceManager.getBoolean(this, "dont_show_panic_prompt", false)) {
                ECUserData userData = new ECUserData(this);
                if ((userData.phone == null || userData.phone.isEmpty()) && !showingPhoneRequiredPrompt) {
                    // The count is read before it is incremented and stored. First showing: reads
                    // 0 and stores 1. Third showing: reads 2, so the "don't ask again" button is
                    // added.
                    int promptCount = ECPreferenceManager.getInt(this, "panic_phone_prompt_count", 0);
                    ECPreferenceManager.putInt(this, "panic_phone_prompt_count", promptCount + 1);
                    final ECSharedMainActivity thisActivity = this;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // The dialog is not cancelable, so only its buttons close it, and each one
                    // resets showingPhoneRequiredPrompt.
                    alertDialogBuilder.setMessage(com.dorrono.ecsdk.ui.R.string.phone_required_panic)
                            .setTitle(com.dorrono.ecsdk.ui.R.string.text_warning)
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(com.dorrono.ecsdk.ui.R.string.text_later), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingPhoneRequiredPrompt = false;
                                    dialogInterface.dismiss();
                                }
                            })
                            .setPositiveButton(getResources().getString(com.dorrono.ecsdk.ui.R.string.text_settings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (thisActivity != null) {
                                        Intent intent = new Intent();
                                        intent.setClass(thisActivity, ECSettingsActivity.class);
                                        thisActivity.startActivity(intent);
                                    }
                                    showingPhoneRequiredPrompt = false;
                                    dialogInterface.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    if (promptCount >= 2) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(com.dorrono.ecsdk.ui.R.string.dont_ask_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opting out persists "dont_show_panic_prompt", which stops every
                                // later prompt.
                                ECPreferenceManager.putBoolean(thisActivity, "dont_show_panic_prompt", true);
                                showingPhoneRequiredPrompt = false;
                                dialogInterface.dismiss();
                            }
                        });
                    }
                    alertDialog.show();
                    // The flag is set right after showing, so further updateUI calls skip the
                    // prompt until a button is pressed.
                    showingPhoneRequiredPrompt = true;
                }
            }
        }
    }

    /**
     * Opens the report screen without extras, and only when an active organization exists;
     * otherwise it only logs an error.
     */
    @Override
    public void reportBtnAction() {

        if (hasActiveOrganization()) {
            Intent intent = new Intent();
            intent.setClass(this, ECSharedReportActivity.class);
            startActivity(intent);
        } else {
            Timber.log(Log.ERROR, "Does not have active organization");
        }
    }

    @Override
    public void processOpenAppUrl(Uri uri) {
        super.processOpenAppUrl(uri);
    }

    /**
     * Restarts the screen when an organization was removed, differs from the previous one, and
     * either organization restricts languages. If the activity is not running, the restart waits
     * for onResume. The button labels are refreshed in every case.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ECOrganizationChangedEvent event) {

        // Check if languages changed
        if (event.removed && event.organization != null && !event.organization.equals(event.previousOrganization)
                && (ECLocaleManager.shouldRestrictLanguageIfNeeded(event.organization) || ECLocaleManager.shouldRestrictLanguageIfNeeded(event.previousOrganization))) {
            if (isRunning) {
                restart();
            } else {
                restartOnResume = true;
            }
        }

        updateUI();
    }

    @Override
    public void showCorrectActivity() {
        // Reset onboarding on a new app version when the EULA changed, then show onboarding or the last activity
        Class showActivityClass = ECSharedMainActivity.class;

        // If the version name cannot be read, the version stays "". That differs from the "0.0.0"
        // default, so it counts as a change once and is then stored.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A differing stored version triggers the check. The six onboarding flags are cleared only
        // when the eula_changed resource is true, and the new version is stored either way, so the
        // reset happens at most once per version.
        if (!ECPreferenceManager.getString(this, "app_version", "0.0.0").equalsIgnoreCase(appVersion)) {
            if (getResources().getBoolean(R.bool.eula_changed)) {
                ECPreferenceManager.remove(this, "onboarding_complete");
                ECPreferenceManager.remove(this, "eula_accepted");
                ECPreferenceManager.remove(this, "profile_complete");
                ECPreferenceManager.remove(this, "organization_complete");
                ECPreferenceManager.remove(this, "topics_complete");
                ECPreferenceManager.remove(this, "welcome_complete");
            }

            ECPreferenceManager.putString(this, "app_version", appVersion);
        }

        // Onboarding, when needed, takes priority. Otherwise the device is registered and the last
        // activity is restored.
        if (ECOnboardingActivity.shouldShowOnboarding(this)) {
            // Show Onboarding
            showOnboarding();
        } else {

            registerDevice();

            try {
                // "lastActivity" holds a class name. An unknown name keeps ECSharedMainActivity,
                // and ECReportActivity or a subclass of it reopens the report flow.
                showActivityClass = Class.forName(ECPreferenceManager.getString(this, "lastActivity", ECSharedMainActivity.class.getName()));
            } catch (ClassNotFoundException e) {
            }
            // Only ECReportActivity or a subclass leads to an action here; any other stored class
            // leaves the main screen as it is.
            if (ECReportActivity.class.isAssignableFrom(showActivityClass)) {
                reportBtnAction();
            }
        }
    }

    /**
     * Starts onboarding on top of this activity without finishing it.
     */
    public void showOnboarding() {
        Intent intent = new Intent(this, ECOnboardingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The stop time feeds the 72-hour check in the next onStart.
        ECPreferenceManager.putLong(this, "last_opened_date", (new Date()).getTime());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // restoreActionBar is inherited from the base activity and is called after the menu is
        // inflated.
        getMenuInflater().inflate(R.menu.ecmain, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == com.dorrono.ecsdk.ui.R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On API 33 and above, the media permissions are added to the storage pair. The method returns
     * true only when all of them are held. Otherwise it asks with a rationale and returns false,
     * and the outcome arrives later through the permission callbacks.
     */
    public boolean checkStoragePermission() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this, getString(com.dorrono.ecsdk.ui.R.string.permissions_storage_description), STORAGE_CODE, perms);
            return false;
        }
    }

    public boolean checkPushPermission() {
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS};
        // Below API 33, notifications need no runtime permission, so both flags are marked
        // accepted and the method returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ECPreferenceManager.putBoolean(this, "push_accepted", true);
            ECPreferenceManager.putBoolean(this, "13_push_accepted", true);
            return true;
        } else if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        }

        // The explanatory dialog appears only when "push_accepted" is true and "13_push_accepted"
        // is false. With both false, as before any grant, nothing is shown. Every path from here
        // returns false, and a later grant registers FCM through onPermissionsGranted.
        boolean pushAccepted = ECPreferenceManager.getBoolean(this, "push_accepted", false);
        boolean pushAccepted13 = ECPreferenceManager.getBoolean(this, "13_push_accepted", false);
        if (pushAccepted && !pushAccepted13) {
            final ECSharedMainActivity thisActivity = this;
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(com.dorrono.ecsdk.ui.R.string.permissions_gcm_description))
                    .setCancelable(true)
                    .setNegativeButton(getResources().getString(com.dorrono.ecsdk.ui.R.string.text_later), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })
                    .setPositiveButton(getResources().getString(com.dorrono.ecsdk.ui.R.string.text_ok), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        EasyPermissions.requestPermissions(thisActivity, getString(com.dorrono.ecsdk.ui.R.string.permissions_gcm_description), POST_NOTIFICATION_CODE, perms);
                    });
            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }

        return false;
    }

    /**
     * Forwarding the result to EasyPermissions is what triggers onPermissionsGranted and
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only a notification grant sets both flags and registers for FCM.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == POST_NOTIFICATION_CODE) {
            ECPreferenceManager.putBoolean(this, "push_accepted", true);
            ECPreferenceManager.putBoolean(this, "13_push_accepted", true);
            ECFirebaseMessagingService.registerFCM(this);
        }
    }

    /**
     * A notification denial clears both flags. With "push_accepted" false, checkPushPermission no
     * longer shows its explanatory dialog.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == POST_NOTIFICATION_CODE) {
            ECPreferenceManager.putBoolean(this, "13_push_accepted", false);
            ECPreferenceManager.putBoolean(this, "push_accepted", false);
        }
    }
}
