package com.dorrono.ecsdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.fragments.ECChatBarFragment;
import com.dorrono.ecsdk.ui.fragments.ECMessageDetailFragment;

/**
 * An activity representing a single message detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing a {@link ECMessageDetailFragment} and, when replies are allowed, an {@link ECChatBarFragment}.
 */
public class ECMessageDetailActivity extends ECBaseActivity implements ECChatBarFragment.OnFragmentInteractionListener, ECMessageDetailFragment.Callbacks {
    private ShareActionProvider mShareActionProvider;


    /**
     * Hosts a detail fragment in ecitem_detail_container, and a chat bar only when the loaded
     * message allows replies.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecmessage_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // savedInstanceState is non-null when there is fragment state saved from previous configurations of this activity (e.g. when rotating the screen from portrait to landscape). In this case, the fragment will automatically be re-added to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity using a fragment transaction.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ECMessageDetailFragment messageDetailFragment = new ECMessageDetailFragment();
            // The launching intent's extras, such as "item_message", become the fragment's
            // arguments unchanged.
            messageDetailFragment.setArguments(getIntent().getExtras());
            ft.add(R.id.ecitem_detail_container, messageDetailFragment);
            ft.commit();
        }

    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // Only an intent with extras reloads the message; one without extras leaves the current
        // message on screen.
        if (extras != null) {
            FragmentManager fm = getSupportFragmentManager();
            ECMessageDetailFragment detailFragment = (ECMessageDetailFragment) fm.findFragmentById(R.id.ecitem_detail_container);
            detailFragment.loadMessageFor(extras);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            FragmentManager fm = getSupportFragmentManager();
            ECMessageDetailFragment fragment = (ECMessageDetailFragment) fm.findFragmentById(R.id.ecitem_detail_container);

            // This ID represents the Home or Up button. Navigate up to the message list, passing along the current message.
            Class<?> origin = ECUISDK.getMessageListClass();

            Intent i = new Intent(this, origin);
            // Passes the current message back under "item_message", the same key the list uses to
            // open this screen.
            i.putExtra("item_message", fragment.eventData);
            // CLEAR_TOP brings an existing list instance in the task forward and finishes what is
            // above it, rather than stacking a second list.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, i);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by the detail fragment once its message is loaded. The reply bar is shown only when
     * allowReply is set; otherwise its container is collapsed.
     */
    @Override public void messageDataLoaded(ECEventData eventData) {
        if (eventData.allowReply) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ECChatBarFragment chatBarFragment = ECChatBarFragment.newInstanceFor(eventData, true);
            ft.replace(R.id.chat_bar_fragment, chatBarFragment);
            ft.commit();

            findViewById(R.id.chat_bar_fragment).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.chat_bar_fragment).setVisibility(View.GONE);
        }
        // Rebuilds the menu so onCreateOptionsMenu re-reads allowShare from the message that has
        // just loaded.
        invalidateOptionsMenu();
    }

    /**
     * Never returns null. With no loaded message the intent has no action, type or text.
     */
    public Intent createShareIntent() {
        FragmentManager fm = getSupportFragmentManager();
        ECMessageDetailFragment fragment = (ECMessageDetailFragment) fm.findFragmentById(R.id.ecitem_detail_container);
        Intent shareIntent = new Intent();
        if (fragment != null && fragment.eventData != null) {

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, fragment.eventData.message);
            shareIntent.setType("text/plain");
        }
        return shareIntent;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ecdetail, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);

        FragmentManager fm = getSupportFragmentManager();
        ECMessageDetailFragment detailFragment = (ECMessageDetailFragment) fm.findFragmentById(R.id.ecitem_detail_container);
        // The share item stays hidden until a message is loaded and that message allows sharing.
        if (detailFragment == null || detailFragment.eventData == null || !detailFragment.eventData.allowShare) {
            shareItem.setVisible(false);
        }

        // The provider is given an intent even when the item is hidden.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(createShareIntent());
        }

        return true;
    }

    /**
     * Has no effect until onCreateOptionsMenu has created the provider.
     */
    private void updateShareIntent() {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(createShareIntent());
        }
    }

    @Override public void onChatBarFragmentInteraction(int height) {
    }
}
