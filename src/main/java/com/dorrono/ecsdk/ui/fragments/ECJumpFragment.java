/*
 * Shows the active organization in the main-screen banner and lets the user switch it.
 * onCreateView binds the views, registers the fragment on the default EventBus and fills the views
 * through updateOrg. Each ECOrganizationChangedEvent runs updateOrg again on the main thread. A
 * tap on the selected-organization area calls changeOrgs, whose dialog hands the choice to
 * ECOrganizationHelper.setActiveOrg instead of updating the views itself. The registration lasts
 * from onCreateView to onDestroyView, so events reach only views that exist.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The banner of the main screen: app name, badge and background of the active organization, and
 * the selected organization, which a tap lets the user change.
 */
public class ECJumpFragment extends Fragment {

    /**
     * Views found in onCreateView and written by updateOrg; they belong to the current view only.
     */
    private TextView mSelectedOrgTv;
    private View mChevron;
    private ImageView mBadgeIv;
    private ImageView mBackgroundIv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dorrono.seesay.R.layout.fragment_ecjump, container, false);
        mSelectedOrgTv = view.findViewById(com.dorrono.seesay.R.id.jump_selected_org_tv);
        mChevron = view.findViewById(com.dorrono.seesay.R.id.ic_org_select_chevron);
        mBadgeIv = view.findViewById(com.dorrono.seesay.R.id.jump_badge_iv);
        mBackgroundIv = view.findViewById(com.dorrono.seesay.R.id.jump_background_iv);
        // A tap opens a cancelable picker; changeOrgs does nothing when there are fewer than two
        // organizations.
        view.findViewById(com.dorrono.seesay.R.id.jump_selected_org_container).setOnClickListener(v -> changeOrgs(true));

        // Paired with the unregister in onDestroyView. EventBus throws when an object registers
        // twice, so each view creation must be matched by one destruction.
        EventBus.getDefault().register(this);
        updateOrg();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECOrganizationChangedEvent event) {
        updateOrg();
    }

    /**
     * Reads the active organization and the organization count afresh on each call.
     */
    private void updateOrg() {
        Context context = getContext();
        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(context);
        // With no active organization the name is blank and, below, both images fall back to their
        // placeholders.
        mSelectedOrgTv.setText(org != null ? org.name : "");
        // The chevron hints at a choice, so it shows only with more than one organization, the
        // same threshold changeOrgs uses.
        mChevron.setVisibility(ECOrganizationHelper.getAppOrgs(context).size() > 1 ? View.VISIBLE : View.GONE);
        loadImage(mBadgeIv, org != null ? org.badgeImageUrl : null, com.dorrono.seesay.R.drawable.jump_badge);
        loadImage(mBackgroundIv, org != null ? org.backgroundImageUrl : null, com.dorrono.seesay.R.drawable.jump_bg);
    }

    /**
     * A null or empty URL sets the placeholder directly; otherwise Picasso shows the placeholder
     * until the download lands in the view.
     */
    private static void loadImage(ImageView view, String url, int placeholder) {
        if (url == null || url.isEmpty()) {
            view.setImageResource(placeholder);
        } else {
            Picasso.get().load(url).placeholder(placeholder).into(view);
        }
    }

    /**
     * Lets the user pick the active organization among the app's organizations, when there is a
     * choice. Not cancelable means the user has to confirm one.
     */
    public void changeOrgs(boolean cancelable) {
        Context context = getContext();
        // A detached fragment has no context, and then the method returns without a dialog.
        List<ECOrganizationData> orgs = context != null ? ECOrganizationHelper.getAppOrgs(context) : null;
        if (orgs == null || orgs.size() < 2) {
            return;
        }
        // Names keep the list order, so the dialog's index maps straight back to orgs.get(which).
        String[] names = new String[orgs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = orgs.get(i).name;
        }
        // The preselected row comes from indexOf, so it depends on ECOrganizationData equality;
        // -1, when the active org is not in the list, checks no row. With cancelable false, only a
        // pick closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_activity_ecorganization_picker)
                .setCancelable(cancelable)
                .setSingleChoiceItems(names, orgs.indexOf(ECOrganizationHelper.getActiveOrg(context)), (dialog, which) -> {
                    // Closes the dialog, then stores the choice; the banner itself is refreshed
                    // only by onEvent, not here.
                    dialog.dismiss();
                    ECOrganizationHelper.setActiveOrg(context, orgs.get(which));
                })
                .show();
    }
}
