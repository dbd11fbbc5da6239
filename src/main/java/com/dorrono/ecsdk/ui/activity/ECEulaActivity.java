package com.dorrono.ecsdk.ui.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dorrono.ecsdk.ui.R;

/**
 * Shows the EULA text with clickable web and email links.
 */
public class ECEulaActivity extends ECBaseActivity {
    boolean onboardingComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set the text in the text view
        TextView eula = findViewById(R.id.eulaDisclaimer);
        // Without a link movement method, the detected links are drawn but do not respond to taps.
        eula.setMovementMethod(LinkMovementMethod.getInstance()); // this is important to make the link active
        // The mask is set before setText, so links are detected in the text set below.
        eula.setAutoLinkMask(Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);
        eula.setLinksClickable(true);
        // Header, body and footer are separated by blank lines. A fixed name, the privacy label
        // and the displayed privacy URL follow, and autolinking makes that URL clickable.
        eula.setText(getString(R.string.eula_header)+"\n\n"+getString(R.string.eula_text)+"\n\n"+getString(R.string.eula_footer)+" DORRONO "+getResources().getString(R.string.privacy)+ ": "+getResources().getString(R.string.privacy_url_display));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eula, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    }
