package com.dorrono.ecsdk.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.fragments.ECAddOrganizationFragment;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import dmax.dialog.SpotsDialog;

/**
 * Hosts the add-organization fragment. The static updateJoinedOrgs can be called from any screen
 * and needs no instance of this activity.
 */
public class ECAddOrgActivity extends ECBaseActivity implements ECAddOrganizationFragment.OnFragmentInteractionListener {



    protected ECAddOrganizationFragment organizationFragment;
    /**
     * Static so that updateJoinedOrgs can reach it. Each call replaces it, so onDestroy only
     * dismisses the dialog built most recently.
     */
    static AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecadd_org);
        organizationFragment = new ECAddOrganizationFragment();

        // On recreation the fragment manager restores the earlier fragment, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, organizationFragment )
                    .commit();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ecadd_org, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like back and returns to the previous screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Joins the app's organizations through the SDK. The spinner is shown only when showLoading is
     * true and finishActivity is false. With finishActivity set, a successful join finishes the
     * context if it is an Activity; the device's organizations then follow the server's list. An error
     * dismisses the spinner and tells of a wrong group code.
     */
    public static void updateJoinedOrgs(final Context displayContext,final Boolean showLoading, final Boolean finishActivity){
        final AlertDialog dialog = loadingDialog = new SpotsDialog.Builder()
                .setContext(displayContext)
                .setMessage(" ")
                .build();

        // With finishActivity true the dialog is never shown, so the success path does not try to
        // dismiss it.
        if(showLoading && !finishActivity)
            loadingDialog.show();

        ECClientData info = new ECClientData(displayContext);
        ECSDK.joinOrganizations(displayContext, new ECAPIListener() {
                    @Override
                    public void onAPICompleted(Object result) {
                        if(showLoading && dialog.isShowing() && !finishActivity)
                            dialog.dismiss();
                        ECOrganizationHelper.apiOrganizationList(displayContext, true, null);
                        // Only an Activity can be finished; any other kind of context is left
                        // alone.
                        if(displayContext !=null && Activity.class.isInstance(displayContext) && finishActivity){
                            ((Activity)displayContext).finish();
                        }

                    }

                    @Override
                    public void onAPIProgress(long progress, long max) {
                    }

                    @Override
                    public void onAPIError(ECError err) {
                        if(showLoading && dialog.isShowing())
                            dialog.dismiss();
                        if("invalid-group-code".equalsIgnoreCase(err.errorMessage))
                            ECUIUtils.showGenericDialog(displayContext.getString(R.string.invalid_group_code), displayContext);
                    }
                },
                info, ECOrganizationHelper.getAppOrgs(displayContext));
    }



    /**
     * Leaving joins the organizations added here; the screen closes once the server accepts them.
     */
    @Override
    public void onBackPressed() {
        updateJoinedOrgs(this, true, true);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {


    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared dialog so it does not outlive this window.
        if(loadingDialog != null &&loadingDialog.isShowing())
            loadingDialog.dismiss();
        super.onDestroy();
    }
}
