/*
 * Hosts the report form fragment under a toolbar and decides how the screen closes. Leaving by
 * back, by the up arrow or by a sent report sets shouldClearSavedActivity, so the next onPause
 * erases the stored "lastActivity" preference; a pause without such an exit keeps it. When the
 * fragment's showDiscardPrompt is set, back first asks for confirmation. Discarding and sending
 * both null the fragment's mMessageEvent and clear the saved restore message before the activity
 * ends.
 */
package com.dorrono.ecsdk.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.fragments.ECReportFragment;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

import java.util.List;

import timber.log.Timber;

public class ECReportActivity extends ECBaseActivity implements ECReportFragment.OnFragmentInteractionListener {

    /**
     * Tag used both to add the report fragment and to look it up again, in onCreate and in
     * onReportSent.
     */
    String tag = "report_fragment";
    ECReportFragment reportFragment;
    /**
     * Set only on a deliberate exit; onPause reads it to decide whether the saved "lastActivity"
     * preference is erased.
     */
    private boolean shouldClearSavedActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecreport);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FragmentManager manager = getSupportFragmentManager();
        // The fragment is only created when none was restored under the tag. Otherwise a recreated
        // activity would add a second copy to the container. In that case reportFragment is the
        // restored one.
        Fragment frag = manager.findFragmentByTag(tag);
        if (frag == null) {
            reportFragment = new ECReportFragment();
            // The fragment receives the launching intent's extras as its arguments, so whatever
            // was passed to this activity reaches the form.
            reportFragment.setArguments(getIntent().getExtras());
            manager.beginTransaction().add(R.id.container, reportFragment, tag).commit();
        } else {
            reportFragment = (ECReportFragment) frag;
        }
        ECDBLoader.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ecreport, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is routed through onBackPressed, so it gets the same discard
        // prompt as the system back key.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // The prompt appears only while the fragment reports pending input through
        // showDiscardPrompt; otherwise the screen closes at once.
        if(reportFragment != null && reportFragment.showDiscardPrompt) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.discard_message_message))
                    .setTitle(getString(R.string.report_discard_title))
                    .setPositiveButton(R.string.text_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before the super call so that the onPause following the close
                            // already sees it and clears "lastActivity".
                            shouldClearSavedActivity = true;
                            reportFragment.mMessageEvent = null;
                            ECReportActivity.super.onBackPressed();
                            dialog.dismiss();

                            // Passing null clears the stored draft, so a later visit does not
                            // bring back the discarded message.
                            ECReportFragment.saveMessageForRestore(getApplicationContext(), null);
                        }
                    }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog; the activity and the draft stay as they were.
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            // The positive button can only be recolored once the dialog is shown, because
            // AlertDialog creates its buttons at that point.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    //for changing discard button text color
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColorStateList(dialog.getContext(),R.color.ec_c_error).getDefaultColor());
                }
            });
            dialog.show();
        }else{
            shouldClearSavedActivity = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses without a deliberate exit, such as switching apps, leave the stored value in
        // place.
        if (shouldClearSavedActivity) {
            clearLastActivity();
        }
    }

    private void clearLastActivity() {
        ECPreferenceManager.putString(this, "lastActivity", null);
    }

    @Override
    public void onReportSent(List<ECEventBaseData> eventDatas, ECError error) {
        // The outcome is only logged; success and failure both go on to clear the draft and close
        // the screen.
        if(error != null){
            Timber.log(Log.ERROR, "Error Sending Report: " + error.errorMessage);
        }else{
            Timber.d("Report Sent");
        }
        shouldClearSavedActivity = true;

        // reportFragment is assigned in onCreate; if it is missing, it is recovered from the
        // fragment manager by tag.
        if(this.reportFragment == null){
            // The fragment is looked up by the same tag used when it was added in onCreate.
            Timber.d("Report Fragment is null");
            FragmentManager manager = getSupportFragmentManager();
            Fragment frag = manager.findFragmentByTag(tag);
            if (frag != null) {
                this.reportFragment = (ECReportFragment)manager.findFragmentByTag(tag);
            }
        }
        if(this.reportFragment != null){
            this.reportFragment.mMessageEvent = null;
        }else{
            Timber.d("Report Fragment is still null");
        }

        // Cleared for both outcomes, so a failed send also drops the stored draft.
        ECReportFragment.saveMessageForRestore(this, null);
        finish();
    }

    @Override
    public void finish() {
       Timber.d("Close report Screen");
       super.finish();
    }
}
