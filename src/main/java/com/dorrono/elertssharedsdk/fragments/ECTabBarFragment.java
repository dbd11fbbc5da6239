package com.dorrono.elertssharedsdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.events.ECDBMessagesCountEvent;
import com.dorrono.ecsdk.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.activity.ECCheckInActivity;
import com.dorrono.ecsdk.ui.activity.ECSettingsActivity;
import com.dorrono.ecsdk.ui.utility.ECPanicHelper;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.elertssharedsdk.ECApplication;
import com.dorrono.elertssharedsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ECTabBarFragment extends Fragment {

    LinearLayout panicContainer;
    LinearLayout ticketContainer;
    LinearLayout settingsContainer;
    LinearLayout checkInContainer;
    TextView listBadge;
    Button messagesBtn;
    private int mUnreadMessageCount;


    /**
     * Both parameters are ignored, and the arguments bundle stays empty.
     */
    public static ECTabBarFragment newInstance(String param1, String param2) {
        ECTabBarFragment fragment = new ECTabBarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ectab_bar, container, false);

        // Registration is paired with unregister in onDestroyView. EventBus throws if this
        // subscriber is registered twice, so both calls must move together.
        EventBus.getDefault().register(this);

        listBadge = view.findViewById(R.id.tab_bar_list_badge);

        view.findViewById(R.id.tab_bar_check_in_btn).setOnClickListener(v -> openCheckIn());
        checkInContainer = view.findViewById(R.id.tab_bar_check_in_btn_container);

        messagesBtn = view.findViewById(R.id.tab_bar_list_btn);
        messagesBtn.setOnClickListener(v -> openEventList());
        view.findViewById(R.id.tab_bar_settings_btn).setOnClickListener(v -> openSettings());
        view.findViewById(R.id.tab_bar_web_btn).setOnClickListener(v -> openUrl());

        view.findViewById(R.id.tab_bar_more_btn).setOnClickListener(v -> openMore());

        view.findViewById(R.id.tab_bar_panic_btn).setOnClickListener(v -> openPanic());

        view.findViewById(R.id.tab_bar_ticket_btn).setOnClickListener(v -> openTicket());

        panicContainer = view.findViewById(R.id.tab_bar_panic_btn_container);
        ticketContainer = view.findViewById(R.id.tab_bar_ticket_btn_container);
        settingsContainer = view.findViewById(R.id.tab_bar_settings_btn_container);

        // When the More screen offers settings, the settings tab is always hidden, whatever
        // updateTabBar decides later.
        if (getResources().getBoolean(R.bool.show_more_settings) == true) {
            settingsContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBadgeCount();
    }

    public void getBadgeCount() {
        ECDBLoader dbLoader = ECDBLoader.getInstance(getContext());
        mUnreadMessageCount = dbLoader.loadUnreadMessageCount(0, false);
        updateTabBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECDBMessagesCountEvent event) {
        // A null event keeps the previous count but still refreshes the bar.
        if (event != null) {
            mUnreadMessageCount = event.count;
        }
        updateTabBar();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECAPIEventListEvent event) {
        // A new event list triggers a recount from the database instead of trusting any count in
        // the event.
        getBadgeCount();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECOrganizationChangedEvent event) {
        updateTabBar();
    }

    public void updateTabBar() {
        // listBadge is set only in onCreateView, so calls made before the view exists return
        // without touching views.
        if (listBadge == null) {
            return;
        }

        // This spoken label is rebuilt on every update. For example, with button text "Messages"
        // and a count of 3 it reads "Messages. 3" followed by the nb_new_messages string.
        messagesBtn.setContentDescription(messagesBtn.getText() + ". " + mUnreadMessageCount + getString(com.dorrono.ecsdk.R.string.nb_new_messages));

        if (mUnreadMessageCount > 0) {
            listBadge.setText("" + mUnreadMessageCount);
            listBadge.setVisibility(View.VISIBLE);
        } else {
            listBadge.setVisibility(View.GONE);
        }

        ECOrganizationData activeOrg = ECOrganizationHelper.getActiveOrg(getContext());
        // Without an active organization, the panic, check-in and ticket tabs keep their current
        // visibility.
        if (activeOrg != null) {
            if (panicContainer != null) {
                panicContainer.setVisibility(activeOrg.enablePanic ? View.VISIBLE : View.GONE);
            }
        }

        if (activeOrg != null) {
            if (checkInContainer != null) {
                checkInContainer.setVisibility(activeOrg.checkIn ? View.VISIBLE : View.GONE);
            }
        }

        // This block runs last because it can override the earlier choices. An "android" ticket
        // URL hides settings, and it also hides check-in when panic is enabled. Without one,
        // settings shows again unless the More screen offers it.
        if (activeOrg != null && ticketContainer != null) {


            String url = activeOrg.getTicketUrls().get("android");
            if (url != null) {
                ticketContainer.setVisibility(View.VISIBLE);

                settingsContainer.setVisibility(View.GONE);

                if (activeOrg.enablePanic == true) {
                    checkInContainer.setVisibility(View.GONE);
                }

            } else {
                ticketContainer.setVisibility(View.GONE);

                if (!getResources().getBoolean(R.bool.show_more_settings)) {
                    settingsContainer.setVisibility(View.VISIBLE);
                }
            }
        }


    }

    public void openUrl() {
        ECUIUtils.openBrowser(getActivity(), "web");
    }

    public void openEventList() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ECUISDK.getMessageListClass());

        getActivity().startActivity(intent);
    }

    public void openSettings() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ECSettingsActivity.class);
        getActivity().startActivity(intent);
    }

    public void openCheckIn() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ECCheckInActivity.class);
        getActivity().startActivity(intent);
    }


    public void openMore() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ECApplication.MoreActivityClass);
        getActivity().startActivity(intent);
    }

    public void openPanic() {
        ECPanicHelper.showPanicPrompt(getActivity());
    }

    public void openTicket() {
        // This looks up the active organization again at tap time. The URL check mirrors the one
        // that decides whether the ticket tab is visible.
        ECOrganizationData activeOrg = ECOrganizationHelper.getActiveOrg(getContext());
        String url = activeOrg != null ? activeOrg.getTicketUrls().get("android") : null;
        if (url != null) {
            ECUIUtils.openBrowserWithString(getContext(), url);
        }

    }
}
