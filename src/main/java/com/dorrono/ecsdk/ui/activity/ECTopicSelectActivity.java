/*
 * Shows the topic selection screen, used both during onboarding and afterward. The stored
 * "topics_complete" flag decides the next button's title, how the up arrow behaves and what back
 * does. Choosing next marks topics complete and closes; backing out before completion resets both
 * onboarding flags.
 */
package com.dorrono.ecsdk.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class ECTopicSelectActivity extends ECBaseActivity{

    /**
     * Read once in onCreate; the menu and the up arrow use this value, while onBackPressed reads
     * the preference again.
     */
    private boolean onboardingComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        onboardingComplete = ECPreferenceManager.getBoolean(this, "topics_complete", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ectopics, menu);

        // After onboarding the next action is titled "done", since it closes the screen instead of
        // moving on.
        if(onboardingComplete){
            MenuItem item = menu.findItem(R.id.action_topics_next);
            item.setTitle(R.string.text_done);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            // Completed users go to the parent screen; otherwise up behaves like back and its
            // reset of the onboarding flags.
            if(onboardingComplete) {
                NavUtils.navigateUpFromSameTask(this);
            }
            else {
                onBackPressed();
            }

            return true;
        }

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {

            return true;
        }else if(id == R.id.action_topics_next) {
            // Saved before finishing so the next screen already sees topics as complete.
            ECPreferenceManager.putBoolean(this, "topics_complete", true);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        if(ECPreferenceManager.getBoolean(this, "topics_complete", false)) {
            super.onBackPressed();
        }else{

            // Leaving before completion resets both the topic and profile flags, so onboarding
            // starts over at both steps.
            Map<String, Object> prefs = new HashMap<>();
            prefs.put("topics_complete", false);
            prefs.put("profile_complete", false);
            ECPreferenceManager.putMultiple(this, prefs);
            finish();
        }
    }
}
