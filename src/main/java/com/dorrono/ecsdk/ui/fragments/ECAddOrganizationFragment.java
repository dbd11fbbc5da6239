/*
 * Shows the app's organizations in two stacked lists, the not-yet-active ones above the joined
 * ones. It lets the user add more through a searchable picker dialog or, inside
 * ECSettingsActivity, a separate screen. The lists are rebuilt from ECOrganizationHelper when
 * EventBus delivers organization-changed or not-active events, so the subscription spans the
 * view's lifetime: it is registered in onCreateView and removed in onDestroyView. mPickerAdapter
 * is non-null only while the picker dialog is open, and the API callback and change events refresh
 * the picker only then.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationCategoryHelper;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.events.ECOrganizationNotActiveEvent;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECAddOrgActivity;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.ui.adapters.ECOrganizationNotActivatedRecyclerViewAdapter;
import com.dorrono.ecsdk.ui.adapters.ECOrganizationRecyclerViewAdapter;
import com.dorrono.ecsdk.ui.databinding.FragmentEcorganizationpickerBinding;
import com.dorrono.ecsdk.ui.databinding.FragmentEcorganizationpickerListBinding;
import com.dorrono.ecsdk.ui.databinding.FragmentOrganizationListBinding;
import com.dorrono.ecsdk.ui.databinding.FragmentOrganizationNotActivatedListBinding;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The organizations of the app: pending activations, the joined ones (active star, registration
 * fields, topics, leave) and a searchable picker of the available ones. The host joins them.
 */
public class ECAddOrganizationFragment extends Fragment {

    private RecyclerView mJoinedList;
    private RecyclerView mNotActivatedList;
    private ECOrganizationRecyclerViewAdapter mJoinedAdapter;
    private List<ECOrganizationData> mJoinedOrgs;
    private int mJoinedCount;
    private PickerAdapter mPickerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecadd_organization, container, false);
        LinearLayout lists = view.findViewById(R.id.add_org_lists_ll);
        // Both lists are inflated straight into the container with the not-activated list first,
        // so it appears above the joined list.
        mNotActivatedList = FragmentOrganizationNotActivatedListBinding.inflate(inflater, lists, true).notActivatedList;
        mNotActivatedList.setLayoutManager(new LinearLayoutManager(getContext()));
        mJoinedList = FragmentOrganizationListBinding.inflate(inflater, lists, true).list;
        mJoinedList.setLayoutManager(new LinearLayoutManager(getContext()));
        // In settings, an organization is added on its own screen, which joins it before returning.
        view.findViewById(R.id.add_org_btn).setOnClickListener(v -> {
            if (getActivity() instanceof ECSettingsActivity) {
                startActivity(new Intent(getContext(), ECAddOrgActivity.class));
            } else {
                openPicker();
            }
        });

        // Registered here and unregistered in onDestroyView, which ties the pair to the view;
        // EventBus rejects a second register of the same subscriber while the first is still
        // active.
        EventBus.getDefault().register(this);
        // Both lists are filled once now; later changes reach them through the onEvent handlers.
        updateJoinedList();
        updateNotActivatedList();

        // Requests the organization list from the API and ignores progress and errors. On
        // completion only an open picker is refiltered with its current query, because a picker
        // opened later builds its rows when it is created.
        ECOrganizationHelper.apiOrganizationList(getContext(), true, new ECAPIListener<Map<String, List<ECOrganizationData>>>() {
            @Override
            public void onAPIProgress(long bytesReceived, long totalBytes) {
            }

            @Override
            public void onAPICompleted(Map<String, List<ECOrganizationData>> result) {
                if (mPickerAdapter != null) {
                    mPickerAdapter.filter(mPickerAdapter.query);
                }
            }

            @Override
            public void onAPIError(ECError error) {
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // The last joined adapter is finished here; earlier ones were finished in updateJoinedList
        // when they were replaced.
        if (mJoinedAdapter != null) {
            mJoinedAdapter.finishViewAdapter();
        }
    }

    /**
     * Valid once the app has at least one organization; otherwise the user is told so.
     */
    public boolean isValid() {
        if (ECOrganizationHelper.getAppOrgs(getContext()).isEmpty()) {
            ECUIUtils.showGenericDialog(getString(R.string.organization_required_message), getContext());
            return false;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECOrganizationChangedEvent event) {
        // Rebinding the picker is enough for its check marks, which are read from getAppOrgs on
        // each bind; its rows are not refiltered.
        updateJoinedList();
        if (mPickerAdapter != null) {
            mPickerAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECOrganizationNotActiveEvent event) {
        updateNotActivatedList();
    }

    /**
     * The adapter works on the helper's own list, so typed registration values stay on the
     * organizations that are joined; it is rebuilt (and topics fetched) when orgs come or go.
     */
    private void updateJoinedList() {
        List<ECOrganizationData> orgs = ECOrganizationHelper.getAppOrgs(getContext());
        // Example: if the helper returns the same list object and it still holds 3 organizations
        // as before, only the rows are rebound. If it now holds 4, or is a different list, the old
        // adapter is finished and a new one is built.
        if (mJoinedAdapter != null && orgs == mJoinedOrgs && orgs.size() == mJoinedCount) {
            mJoinedAdapter.notifyDataSetChanged();
            return;
        }
        if (mJoinedAdapter != null) {
            mJoinedAdapter.finishViewAdapter();
        }
        mJoinedOrgs = orgs;
        mJoinedCount = orgs.size();
        mJoinedAdapter = new ECOrganizationRecyclerViewAdapter(orgs, getContext());
        mJoinedList.setAdapter(mJoinedAdapter);
    }

    private void updateNotActivatedList() {
        // Copied so the adapter keeps its own snapshot of the helper's list; the list is hidden
        // when there are no such organizations.
        List<ECOrganizationData> orgs = new ArrayList<>(ECOrganizationHelper.getNotActiveOrgs(getContext()));
        mNotActivatedList.setVisibility(orgs.isEmpty() ? View.GONE : View.VISIBLE);
        mNotActivatedList.setAdapter(new ECOrganizationNotActivatedRecyclerViewAdapter(orgs, getContext()));
    }

    private void openPicker() {
        // Each opening gets a fresh adapter, which starts from an empty query and the
        // organizations currently available.
        FragmentEcorganizationpickerListBinding picker = FragmentEcorganizationpickerListBinding.inflate(getLayoutInflater());
        mPickerAdapter = new PickerAdapter();
        picker.orgPickerList.setLayoutManager(new LinearLayoutManager(getContext()));
        picker.orgPickerList.setAdapter(mPickerAdapter);
        picker.orgSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mPickerAdapter.filter(newText);
                return true;
            }
        });
        // The Done button has no listener and only dismisses the dialog. Dismissal clears
        // mPickerAdapter, so later callbacks stop updating a picker that is no longer shown.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_activity_ecorganization_picker)
                .setView(picker.getRoot())
                .setPositiveButton(R.string.text_done, null)
                .setOnDismissListener(dialog -> mPickerAdapter = null)
                .show();
    }

    private static String category(Context context, ECOrganizationData org) {
        // An organization with no orgType is named, sorted and grouped as the other category.
        return ECOrganizationCategoryHelper.displayName(context, org.orgType != null ? org.orgType : "other");
    }

    /**
     * Available organizations grouped under category headers; a checked row is one of the app's
     * organizations, and a tap adds or removes it.
     */
    private class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.Holder> {
        final List<ECOrganizationData> shown = new ArrayList<>();
        String query = "";

        PickerAdapter() {
            filter("");
        }

        void filter(String text) {
            // Example: " Ab " becomes "ab" and matches a name such as Abbey or a shortCode such as
            // LAB. An empty or null query matches every available organization, because every
            // string contains "".
            query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            Context context = getContext();
            shown.clear();
            for (ECOrganizationData org : ECOrganizationHelper.getAvailableAppOrgs(context)) {
                if (org.name.toLowerCase(Locale.ROOT).contains(query)
                        || (org.shortCode != null && org.shortCode.toLowerCase(Locale.ROOT).contains(query))) {
                    shown.add(org);
                }
            }
            // Sorting by category display name first keeps each category's rows together, which
            // the header logic in onBindViewHolder depends on; ties are broken by name, and both
            // comparisons ignore case.
            shown.sort((a, b) -> {
                int c = category(context, a).compareToIgnoreCase(category(context, b));
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(FragmentEcorganizationpickerBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Context context = holder.itemView.getContext();
            ECOrganizationData org = shown.get(position);
            String header = category(context, org);
            // A header is shown only on the first row of a category, found by comparing with the
            // previous row's category; for example, rows in categories A, A, B show headers at
            // positions 0 and 2.
            boolean first = position == 0 || !header.equals(category(context, shown.get(position - 1)));
            holder.binding.sectionHeader.setVisibility(first ? View.VISIBLE : View.GONE);
            holder.binding.sectionHeader.setText(header);
            holder.binding.orgIv.setImageDrawable(ECOrganizationCategoryHelper.icon(context, org.orgType != null ? org.orgType : "other"));
            holder.binding.orgCheckedTv.setText(org.name);
            // The checked state is recomputed from the helper on each bind and relies on
            // ECOrganizationData equality through contains.
            holder.binding.orgCheckedTv.setChecked(ECOrganizationHelper.getAppOrgs(context).contains(org));
            // The tap does not change this row; the check mark follows getAppOrgs on the next
            // bind, such as the one the change-event handler triggers.
            holder.itemView.setOnClickListener(v -> {
                List<ECOrganizationData> appOrgs = ECOrganizationHelper.getAppOrgs(context);
                if (appOrgs.contains(org)) {
                    // Removal is given the instance found by equality in the helper's own list,
                    // not the picker's object.
                    ECOrganizationHelper.removeOrganization(context, appOrgs.get(appOrgs.indexOf(org)));
                } else {
                    ECOrganizationHelper.addOrganization(context, org, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final FragmentEcorganizationpickerBinding binding;

            Holder(FragmentEcorganizationpickerBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
