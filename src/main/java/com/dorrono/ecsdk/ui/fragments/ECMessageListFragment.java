/*
 * Lists the stored events in a ListFragment and hands taps and reply requests to the host's
 * Callbacks. The host reference and the EventBus registration both last from onAttach to onDetach,
 * while the adapter exists only from onViewCreated on, so loadMessages checks for it. Each resume
 * and each ECDBDidChangeEvent replaces the whole list with the database contents; onResume also
 * calls ECSDKHelper.apiEventList.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.events.ECDBDidChangeEvent;
import com.dorrono.ecsdk.ui.adapters.ECMessageListAdapter;
import com.dorrono.ecsdk.ui.databinding.ViewEcmessageListEmptyBinding;
import com.dorrono.ecsdk.ui.events.ECReplyMessageEvent;
import com.dorrono.ecsdk.utils.ECSDKHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * List of the stored events, newest first. A tap is handed to the host, and the list reloads
 * whenever the database changes.
 */
public class ECMessageListFragment extends ListFragment {

    /**
     * Implemented by the host activity; onAttach throws when it is not.
     */
    public interface Callbacks {
        void onItemSelected(ECEventBaseData eventData);

        void onReplySelected(ECEventBaseData eventData);

        boolean isChatBarShowing();
    }

    /**
     * Loader type of ECDBLoader.loadMessages: every event type, both directions.
     */
    private static final int ALL_MESSAGES = 1;

    /**
     * Set in onAttach and cleared in onDetach, the same span as the EventBus registration that
     * delivers reply events.
     */
    private Callbacks mCallbacks;
    /**
     * Null until onViewCreated; loadMessages returns early while it is.
     */
    private ECMessageListAdapter mAdapter;

    public ECMessageListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) context;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment looks up android.R.id.list for its list and android.R.id.empty for the view
        // shown while the adapter is empty, so both ids are set here.
        FrameLayout root = new FrameLayout(inflater.getContext());
        ViewEcmessageListEmptyBinding.inflate(inflater, root, true).getRoot().setId(android.R.id.empty);
        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        root.addView(listView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts empty; onResume fills it.
        mAdapter = new ECMessageListAdapter(requireActivity(), new ArrayList<>(), false);
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database copy shows at once; apiEventList is requested afterwards.
        loadMessages();
        ECSDKHelper.getInstance().apiEventList(getContext());
    }

    private void loadMessages() {
        if (mAdapter == null) {
            return;
        }
        // clear then addAll swaps the full contents instead of merging, so events no longer stored
        // disappear too.
        List<ECEventBaseData> messages = ECDBLoader.getInstance(getContext()).loadMessages(0, ALL_MESSAGES);
        mAdapter.clear();
        mAdapter.addAll(messages);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the adapter's current contents, which is the last list loaded.
        mCallbacks.onItemSelected(mAdapter.getItem(position));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECDBDidChangeEvent event) {
        // Any database change reloads the whole list.
        loadMessages();
    }

    /**
     * The reply button of a row opens the reply bar, or closes it when it is already open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECReplyMessageEvent event) {
        mCallbacks.onReplySelected(mCallbacks.isChatBarShowing() ? null : event.eventData);
    }
}
