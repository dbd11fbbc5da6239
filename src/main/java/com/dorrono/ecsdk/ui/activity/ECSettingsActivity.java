/*
 * Lets the user edit organization membership and profile details, switching between two panels
 * with a bottom navigation bar. When the resource flag SHOW_ORG_SELECTION is false, the
 * organization tab is removed and only the profile panel is shown. Back and the up arrow both
 * validate the fragments through saveSettings and, if valid, start two server requests: joining
 * organizations and updating the client record. The shared canLeave flag makes the screen finish
 * only after the second of those two requests succeeds.
 */
package com.dorrono.ecsdk.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECRegistrationFieldData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.databinding.ActivityEcsettingsBinding;
import com.dorrono.ecsdk.ui.fragments.ECAddOrganizationFragment;
import com.dorrono.ecsdk.ui.fragments.ECProfileFragment;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;

public class ECSettingsActivity extends ECBaseActivity implements ECAddOrganizationFragment.OnFragmentInteractionListener, ECProfileFragment.OnFragmentInteractionListener {

    private ActivityEcsettingsBinding binding;
    /**
     * Panels toggled by the bottom navigation; exactly one of them is visible after a tab is
     * chosen.
     */
    LinearLayout orgContainer;
    LinearLayout profileContainer;
    /**
     * Spinner for the join request; kept in a field so onDestroy can dismiss it if the activity is
     * torn down while it still shows.
     */
    private AlertDialog loadingDialog;

    BottomNavigationView navigation;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (R.id.settings_bottom_nav_organization == item.getItemId()) {
                orgContainer.setVisibility(View.VISIBLE);
                profileContainer.setVisibility(View.GONE);
                return true;
            } else if (R.id.settings_bottom_nav_my_info == item.getItemId()) {
                orgContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.VISIBLE);
                return true;
            }
            // Any other item is not consumed, so the navigation view does not select it.
            return false;
        }
    };
    /**
     * Tracks the pair of requests: each success finishes the screen if canLeave is already true,
     * else sets it. Trace: join succeeds (false, becomes true), then client update succeeds (true,
     * so finish). An error resets it to false, so the other request's success only sets it back to
     * true and the screen stays.
     */
    Boolean canLeave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEcsettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        orgContainer = binding.settingsOrgManagementContainer;
        profileContainer = binding.settingsMyInfoContainer;

        // Setup Bottom Navigation Control
        navigation = binding.settingsBottomNavigation;
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Conditionally Show or Hide Org Selection
        Boolean SHOW_ORG_SELECTION = getResources().getBoolean(R.bool.SHOW_ORG_SELECTION);

        if(SHOW_ORG_SELECTION) {
            // Selecting the item also fires the listener registered above, which applies the same
            // visibility as the lines that follow.
            navigation.setSelectedItemId(R.id.settings_bottom_nav_organization);
            orgContainer.setVisibility(View.VISIBLE);
            profileContainer.setVisibility(View.GONE);
        } else {
            navigation.setSelectedItemId(R.id.settings_bottom_nav_my_info);
            orgContainer.setVisibility(View.GONE);
            profileContainer.setVisibility(View.VISIBLE);
            // With the item removed, only the profile tab is left and the organization panel
            // cannot be reached.
            navigation.getMenu().removeItem(R.id.settings_bottom_nav_organization);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home){
            // When validation fails nothing is sent and the screen stays open.
            if(saveSettings()){
                sendSettingsToServer();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onBackPressed(){

        // Back never calls super, so leaving depends on valid input and on both requests
        // succeeding.
        if(saveSettings()){
            sendSettingsToServer();
        }
    }

    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void sendSettingsToServer(){

        // Each attempt needs both answers again.
        canLeave = false;
        // Both requests are started without waiting for each other; their callbacks may arrive in
        // either order, and canLeave decides which one closes the screen.
        updateJoinedOrgs();
        updateClientInfo();

    }


    public void updateJoinedOrgs(){
        // A new dialog replaces the field on each attempt; the blank message shows only the
        // spinner.
        loadingDialog = new SpotsDialog.Builder()
                .setContext(this)
                .setMessage(" ")
                .build();
        loadingDialog.show();

        ECClientData clientData = new ECClientData(this);
        ECUserData userData = new ECUserData(this);

        Boolean SHOW_ORG_SELECTION = getResources().getBoolean(R.bool.SHOW_ORG_SELECTION);
        // Without organization selection, the group code from the stored user data is sent as a
        // registration field of the active organization.
        if(!SHOW_ORG_SELECTION) {
            ECOrganizationData org = ECOrganizationHelper.getActiveOrg(this);
            if (org != null) {

                ECRegistrationFieldData regField = new ECRegistrationFieldData();
                regField.id = 1;
                regField.name = "group_code";

                if(org.registrationFields!= null) org.registrationFields.remove(regField);

                // A missing or empty group code leaves the field out; a non-empty one is added
                // with id 1 and name "group_code", creating the list when it is null.
                if (userData.groupCode != null && !userData.groupCode.isEmpty()) {

                    regField.value = userData.groupCode;

                    if(org.registrationFields== null) org.registrationFields = new ArrayList<>();
                    org.registrationFields.add(regField);
                }
            }
        }
        ECSDK.joinOrganizations(this, new ECAPIListener() {
            @Override
            public void onAPIProgress(long bytesUploaded, long totalBytes) {
            }

            @Override
            public void onAPICompleted(Object data) {
                if(loadingDialog != null && loadingDialog.isShowing()){
                    // An IllegalArgumentException from dismiss is swallowed so that saving and the
                    // canLeave step still run.
                    try {
                        loadingDialog.dismiss();
                    }catch (IllegalArgumentException e) {
                        // dismiss failure is ignored
                    }

                }
                // Once the server accepts the join, the app's organization list is stored as the
                // selected list.
                ECOrganizationHelper.saveSelectedOrgsList(getApplicationContext(), ECOrganizationHelper.getAppOrgs(getApplicationContext()));
                if(canLeave) finish();
                canLeave = true;
            }

            @Override
            public void onAPIError(ECError error) {
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    // Only an error message equal, ignoring case, to "invalid-group-code" gets a
                    // visible explanation, and only while the spinner was still showing; other
                    // errors just close the spinner.
                    if(error.errorMessage.equalsIgnoreCase("invalid-group-code")){
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(loadingDialog.getContext());
                        builder.setMessage(getString(R.string.invalid_group_code));
                        builder.setPositiveButton(getString(R.string.text_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
                // Resetting here means a later success of the client update cannot close the
                // screen on its own.
                canLeave = false;
            }

        }, clientData, ECOrganizationHelper.getAppOrgs(this));
    }

    public void updateClientInfo(){

        // Its own dialog: loadingDialog belongs to the join request running at the same time.
        final AlertDialog clientDialog = new SpotsDialog.Builder()
                .setContext(this)
                .setMessage(" ")
                .build();
        clientDialog.show();

        // The client update sends the stored user data with deviceId filled in from the device.
        ECClientData clientData = new ECClientData(this);
        ECUserData userData = new ECUserData(this);
        userData.deviceId = ECUtils.getDeviceId(this);

        ECSDK.clientUpdate(this, new ECAPIListener() {
            @Override
            public void onAPIProgress(long bytesUploaded, long totalBytes) {
            }

            @Override
            public void onAPICompleted(Object data) {
                // When the activity is already destroyed, the callback returns before touching the
                // dialog, finishing or changing canLeave.
                if (isDestroyed()) {
                    return;
                }
                if(clientDialog != null) {
                    clientDialog.dismiss();
                }

                if(canLeave) finish();
                canLeave = true;
            }

            @Override
            public void onAPIError(ECError error) {
                canLeave = false;
                // Unlike the join error path, no message is shown; the spinner closes and the user
                // stays on the screen.
                clientDialog.dismiss();
            }

        }, userData, clientData);
    }

    /**
     * Returns true only when every shown fragment is valid: the organization fragment is checked
     * first, and only when SHOW_ORG_SELECTION is true; if it fails, the method returns at once
     * without checking the profile.
     */
    public Boolean saveSettings(){

        Boolean valid = false;
        if(getResources().getBoolean(R.bool.SHOW_ORG_SELECTION)) {
            ECAddOrganizationFragment addOrgFragment = (ECAddOrganizationFragment) getSupportFragmentManager().findFragmentById(R.id.settings_org_management_fragment);
            valid = addOrgFragment.isValid();
            if(!valid) return valid;
        }
        ECProfileFragment profileFragment = (ECProfileFragment) getSupportFragmentManager().findFragmentById(R.id.settings_my_info_fragment);
        valid = profileFragment.isValid();
        return valid;
    }
}
