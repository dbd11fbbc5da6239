/*
 * Shows a welcome screen whose "powered by" area opens a browser, keyed by the active
 * organization's type when one exists. The resource flag jump_powered_at_bottom hides that area
 * when false, and startUsingAction simply closes the screen.
 */
package com.dorrono.ecsdk.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

public class ECWelcomeActivity extends ECBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecwelcome);

        // The click listener is attached even when the next lines hide the container.
        findViewById(R.id.jump_powered_container_rl).setOnClickListener(view -> openPoweredByLink(view));
        Boolean jump_powered_at_bottom = getResources().getBoolean(R.bool.jump_powered_at_bottom);

        if(!jump_powered_at_bottom)
                findViewById(R.id.jump_powered_container_rl).setVisibility(View.GONE);
        // INVISIBLE hides the selected-organization area but keeps its space in the layout.
        findViewById(R.id.jump_selected_org_container).setVisibility(View.INVISIBLE);

    }

    public void openPoweredByLink(View view){
        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(this);
        // With no active organization, null is passed as the organization type.
        ECUIUtils.openBrowser(this,"powered",org != null ? org.orgType  : null);
    }

    public void startUsingAction(View view){
        finish();
    }
}
