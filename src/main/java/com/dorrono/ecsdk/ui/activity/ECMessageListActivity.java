package com.dorrono.ecsdk.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.ui.ECMainActivity;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.fragments.ECChatBarFragment;
import com.dorrono.ecsdk.ui.fragments.ECMessageDetailFragment;
import com.dorrono.ecsdk.ui.fragments.ECMessageListFragment;

/**
 * An activity representing a list of ECEventDatas. The list of items is a {@link ECMessageListFragment}; selecting an item leads to a {@link ECMessageDetailActivity} representing item details, or, in two-pane mode, shows a {@link ECMessageDetailFragment} beside the list.
 * <p/>
 * This activity also implements the required {@link ECMessageListFragment.Callbacks} interface to listen for item selections.
 */
public class ECMessageListActivity extends ECBaseActivity implements ECMessageListFragment.Callbacks, ECChatBarFragment.OnFragmentInteractionListener, ECMessageDetailFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;

    /**
     * Tracks whether the chat bar container is visible; hideChatBar is what clears it.
     */
    boolean mShowingChatBar = false;
    private ECChatBarFragment mChatBarFragment;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecmessage_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (savedInstanceState == null) {
            // Create the list fragment and add it to the activity using a fragment transaction.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ECMessageListFragment messageListFragment = new ECMessageListFragment();
            messageListFragment.setArguments(getIntent().getExtras());
            ft.replace(R.id.content_fragment, messageListFragment);
            ft.commit();
        }

        if (findViewById(R.id.ecitem_detail_container) != null) {
            mTwoPane = true;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            // Leaving while a reply is composed asks first. Passing navigateUp means a confirmed
            // discard continues up.
            if (isChatBarShowing() && mChatBarFragment != null && mChatBarFragment.isMessageComplete()) {
                showMessageDiscardPrompt(false, true);
                return true;
            }

            // This ID represents the Home or Up button; navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onBackPressed() {

        if (isChatBarShowing() && mChatBarFragment != null && mChatBarFragment.isMessageComplete()) {
            showMessageDiscardPrompt(true, false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Callback method from {@link ECMessageListFragment.Callbacks} indicating that the given message was selected.
     */
    @Override public void onItemSelected(ECEventBaseData eventData) {
        // Assumes the list hands over ECEventData; any other ECEventBaseData subtype throws
        // ClassCastException here.
        ECEventData ecEventData = (ECEventData) eventData;
        // While the chat bar is open, selecting an item only closes the bar, after confirmation if
        // a message is composed. No detail is opened.
        if (isChatBarShowing()) {

            if (mChatBarFragment != null && mChatBarFragment.isMessageComplete()) {
                showMessageDiscardPrompt(false, false);
            } else {
                hideChatBar();
            }
        } else if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by adding or replacing the detail fragment using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putParcelable("item_message", ecEventData);
            ECMessageDetailFragment fragment = new ECMessageDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.ecitem_detail_container, fragment).commit();
        } else {
            // In single-pane mode, simply start the detail activity for the selected message.
            Class<?> detailsClass = ECUISDK.getMessageDetailsClass();
            Intent detailIntent = new Intent(this, detailsClass);
            detailIntent.putExtra("item_message", ecEventData);
            startActivity(detailIntent);
        }

    }

    /**
     * A null message means the reply bar should close.
     */
    @Override public void onReplySelected(ECEventBaseData eventData) {
        if (eventData != null) {
            showChatBarForMessage(eventData);
        } else {
            if (mChatBarFragment != null && mChatBarFragment.isMessageComplete()) {
                showMessageDiscardPrompt(false, false);
            } else {
                hideChatBar();
            }

        }
    }

    @Override public void onChatBarFragmentInteraction(int height) {}

    @Override public void messageDataLoaded(ECEventData eventData) {}

    @Override public boolean isChatBarShowing() {return mShowingChatBar;}

    public void showChatBarForMessage(ECEventBaseData eventData) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each call creates a new chat bar fragment that replaces the previous one, so text in the
        // old bar is dropped.
        mChatBarFragment = ECChatBarFragment.newInstanceFor(eventData, true);
        ft.replace(R.id.chat_bar_fragment, mChatBarFragment);
        ft.commit();

        findViewById(R.id.chat_bar_fragment).setVisibility(View.VISIBLE);
        mShowingChatBar = true;
    }

    public void showMessageDiscardPrompt(final boolean navigateBack, final boolean navigateUp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.discard_message_message).setPositiveButton(R.string.text_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User chose to discard the message

                if (navigateBack) {
                    // The chat bar is hidden before onBackPressed so that isChatBarShowing is
                    // false and the back press completes, instead of showing this prompt again.
                    hideChatBar();
                    onBackPressed();
                } else if (navigateUp) {
                    hideChatBar();
                    NavUtils.navigateUpFromSameTask(ECMessageListActivity.this);
                } else {

                    // Discard from a list selection or reply toggle only closes the bar and does
                    // not open the selected message.
                    hideChatBar();
                }
            }
        }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only hides the container and clears the flag. The fragment stays attached and
     * mChatBarFragment still refers to it.
     */
    public void hideChatBar() {
        mShowingChatBar = false;
        findViewById(R.id.chat_bar_fragment).setVisibility(View.GONE);
    }

    @Override public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Both parent-intent lookups use this, so Up from the system and from the support library go
     * to the same activity. Falls back to ECMainActivity when ECUISDK.mainActivity is null.
     */
    private Intent getParentActivityIntentImpl() {
        Intent i;
        if (ECUISDK.mainActivity != null) {
            i = new Intent(this, ECUISDK.mainActivity.getClass());
            // CLEAR_TOP with SINGLE_TOP reuses an existing main instance and delivers this intent
            // to it, instead of creating a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            i = new Intent(this, ECMainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return i;
    }
}
