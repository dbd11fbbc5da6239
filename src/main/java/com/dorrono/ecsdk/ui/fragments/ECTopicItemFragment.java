/*
 * Shows the topics of the active organization in a RecyclerView. onCreateView returns the list at
 * once and asks ECOrganizationHelper.apiTopicsList about that single organization. The adapter is
 * attached only when the answer holds a list under the organization's id.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.ui.databinding.FragmentTopicItemListBinding;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The alert topics of the active organization (the one ECTopicDataRecyclerViewAdapter subscribes
 * with); a tap subscribes or unsubscribes. Declared in activity_topic_select.
 */
public class ECTopicItemFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the RecyclerView itself.
        RecyclerView list = FragmentTopicItemListBinding.inflate(inflater, container, false).getRoot();
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(getContext());
        // Without an active organization, no request is made and the list stays empty.
        if (org != null) {
            ECOrganizationHelper.apiTopicsList(getContext(), new ECAPIListener<Map<String, List<ECTopicData>>>() {
                @Override
                public void onAPICompleted(Map<String, List<ECTopicData>> result) {
                    // The result is keyed by organization id as a string; a missing key leaves the
                    // list without an adapter.
                    List<ECTopicData> topics = result.get(String.valueOf(org.id));
                    if (topics != null) {
                        list.setAdapter(new ECTopicDataRecyclerViewAdapter(topics));
                    }
                }

                @Override
                public void onAPIProgress(long current, long total) {
                }

                @Override
                public void onAPIError(ECError error) {
                }
            }, Collections.singletonList(org));
        }
        // Returned before the topics arrive; the adapter is attached later from the callback.
        return list;
    }
}
