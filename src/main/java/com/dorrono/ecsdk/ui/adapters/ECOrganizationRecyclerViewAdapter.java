/*
 * Shows a list of organizations sorted by name, one row each, with a star to make one active, a
 * delete button, editable registration fields and a summary of the organization's subscribed
 * topics. The constructor sorts the caller's list in place and starts an asynchronous topics
 * request. When it succeeds, the map it returns fills mTopics, which every row reads;
 * organizations with no subscribed topics are then subscribed to all of them once, and the whole
 * list is rebound. The rows change topic subscriptions or leave an organization through server
 * calls, and they update the local topic flags only after the server accepts. Calling
 * finishViewAdapter stops the callbacks from dismissing the loading dialogs they opened.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.MatrixCursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECRegistrationFieldData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.databinding.FragmentOrganizationBinding;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ECOrganizationRecyclerViewAdapter extends RecyclerView.Adapter<ECOrganizationRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list object, sorted in place by the constructor; indices here are the
     * adapter positions.
     */
    private final List<ECOrganizationData> mValues;
    private Context mContext;
    /**
     * Stays null until the topics request succeeds, and rows show no topics until then. The keys
     * are organization ids as decimal strings.
     */
    private Map<String, List<ECTopicData>> mTopics;
    /**
     * Once true, server callbacks no longer dismiss the loading dialogs they opened.
     */
    private boolean isFinishing = false;
    /**
     * Shared across the loop in getAvailableTopics, so it only ever holds the flag read for the
     * organization being checked at that moment.
     */
    private Boolean autoSubscribed = false;

    public ECOrganizationRecyclerViewAdapter(List<ECOrganizationData> items, Context context) {
        // The caller's list is reordered, not a copy. For example, "beta, Alpha" becomes "Alpha,
        // beta"; a null name would throw here.
        Collections.sort(items, new Comparator<ECOrganizationData>() {
            @Override
            public int compare(ECOrganizationData lhs, ECOrganizationData rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
        mValues = items;
        mContext = context;
        // Runs after mContext is set because the request and its callbacks use it.
        getAvailableTopics(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FragmentOrganizationBinding binding = FragmentOrganizationBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

        return new ViewHolder(binding);
    }

    /**
     * Only sets the flag; requests already sent still run their callbacks.
     */
    public void finishViewAdapter() {
        isFinishing = true;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null entry is skipped, so its holder keeps whatever it showed before.
        final ECOrganizationData item = mValues.get(position);
        if (item == null) {
            return;
        }
        holder.bind(item, mContext);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The request covers the whole list; one response map serves every row.
     */
    public void getAvailableTopics(List<ECOrganizationData> items) {
        // With an empty list no request is sent, so mTopics stays null and no topic controls are
        // shown.
        if(items.size() <= 0) {return;}
            ECOrganizationHelper.apiTopicsList(mContext, new ECAPIListener() {
            @Override
            public void onAPICompleted(Object response) {
                // The response is cast to the map of id string to topic list that bind and the
                // dialog read.
                mTopics = (Map<String, List<ECTopicData>>) response;
                // One client object is shared by every automatic subscribe request in this
                // response.
                ECClientData client = new ECClientData(mContext);
                for (ECOrganizationData org : items) {
                    final List<ECTopicData> orgTopics = mTopics.get(String.valueOf(org.id));
                    // The key is the prefix plus the id, for example id 42 gives
                    // "topic_auto_subscribed42", so each organization is auto-subscribed at most
                    // once per device.
                    autoSubscribed = ECPreferenceManager.getBoolean(mContext, "topic_auto_subscribed" + String.valueOf(org.id), false);
                    // Counts topics the server already reports as subscribed. Any nonzero count
                    // skips the automatic subscription.
                    int subscribedTopics = 0;
                    if(orgTopics != null && orgTopics.size() > 0) {
                        for (ECTopicData topic : orgTopics) {
                            subscribedTopics += (topic.subscribed ? 1 : 0);
                        }
                    }
                    // Subscribe to all topics once if none are subscribed yet
                    if(!autoSubscribed && subscribedTopics == 0 && orgTopics != null && orgTopics.size() > 0) {
                        ECSDK.subscribeToTopics(mContext, new ECAPIListener() {
                            @Override
                            public void onAPICompleted(Object response) {
                                // The flag is stored only after success. The error branch writes
                                // false, so a later load will try again.
                                ECPreferenceManager.putBoolean(mContext, "topic_auto_subscribed" + String.valueOf(org.id), true);
                                for (ECTopicData topic : orgTopics) {
                                    // Local flags are set only after the server accepts, so the
                                    // rows never show a subscription that failed.
                                    topic.subscribed = true;
                                }
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onAPIError(ECError error) {
                                ECPreferenceManager.putBoolean(mContext, "topic_auto_subscribed" + String.valueOf(org.id), false);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onAPIProgress(long bytesSent, long bytesTotal) {

                            }
                        }, client, org, orgTopics);
                    }
                }
                // Rebinds every row as soon as mTopics is set; any automatic subscriptions still
                // running trigger another rebind when they finish.
                notifyDataSetChanged();
            }

            @Override
            public void onAPIError(ECError error) {
                // On failure mTopics keeps its old value, which is null on the first load, so
                // topic controls stay hidden.
                Timber.e("Failed to get topics list: %s", error.errorMessage);
            }

            @Override
            public void onAPIProgress(long bytesSent, long bytesTotal) {

            }
        }, items);
    }

    /**
     * Non-static so it can read the adapter's context, topic map and finishing flag and call
     * notifyDataSetChanged.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        /**
         * Reassigned on each bind. The click handlers read it at click time, so they act on the
         * organization currently shown.
         */
        public ECOrganizationData mItem;
        public TextView mOrgNameTV;
        public ImageButton mSelectOrgBtn;
        public Button mDeleteOrgBtn;
        public LinearLayout mExtraFieldsContainerLL;
        public TextView mSubscribedTopics;
        public LinearLayout mTopicsBtn;

        public ViewHolder(FragmentOrganizationBinding binding) {
            super(binding.getRoot());
            mView = binding.getRoot();
            initViews(binding);
        }

        /**
         * Listeners are attached once per holder, not on every bind, which is why they read mItem
         * instead of capturing an organization.
         */
        public void initViews(FragmentOrganizationBinding binding) {
            mSelectOrgBtn = binding.selectedOrgIB;
            mSelectOrgBtn.setOnClickListener(view -> setActiveOrg((ImageButton) view));
            mOrgNameTV = binding.addOrgItemNameTv;
            mExtraFieldsContainerLL = binding.addOrgExtraFieldsLl;
            mDeleteOrgBtn = binding.deleteOrgBtn;
            mDeleteOrgBtn.setOnClickListener(this::removeOrganization);
            mSubscribedTopics = binding.subscribedTopics;
            mTopicsBtn = binding.subscribedAlertTopicsBtn;
            mTopicsBtn.setOnClickListener(this::openSubscribedAlertTopics);
        }

        /**
         * The mContext parameter hides the adapter field, but onBindViewHolder passes that same
         * field.
         */
        public void bind(ECOrganizationData org, Context mContext) {
            mItem = org;
            mOrgNameTV.setText(mItem.name);
            if (mItem.registrationFields == null || mItem.registrationFields.isEmpty()) {
                mExtraFieldsContainerLL.setVisibility(View.GONE);
            } else {
                mExtraFieldsContainerLL.setVisibility(View.VISIBLE);
                // Sorts the fields in place in descending name order. setupRegFields inserts each
                // view at index 1, which pushes earlier ones down, so Z, Y, X are added in that
                // order and appear on screen as X, Y, Z.
                Collections.sort(mItem.registrationFields, (lhs, rhs) -> rhs.name.compareToIgnoreCase(lhs.name));
                setupRegFields();
            }
            // The active organization is looked up twice; it is matched to this row by id.
            if(ECOrganizationHelper.getActiveOrg(mContext) != null && mItem.id == ECOrganizationHelper.getActiveOrg(mContext).id) {
                // Both the icon and the tint are set in each branch because holders are recycled.
                // Otherwise a row could keep the star of the organization it showed before.
                mSelectOrgBtn.setImageDrawable(mContext.getDrawable(R.drawable.ic_star_filled));
                ImageViewCompat.setImageTintList(mSelectOrgBtn,
                        ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.ec_c_icon_selected)));
                mSelectOrgBtn.setContentDescription(mContext.getString(R.string.active_organization) + " " + org.name);
            }
            else {
                mSelectOrgBtn.setImageDrawable(mContext.getDrawable(R.drawable.ic_star));
                ImageViewCompat.setImageTintList(mSelectOrgBtn,
                        ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.ec_c_primary)));
                mSelectOrgBtn.setContentDescription(mContext.getString(R.string.set_active_organization) + " " + org.name);
            }

            mDeleteOrgBtn.setContentDescription(mContext.getString(R.string.text_delete) + " " + org.name);


            // Cleared first so a recycled row never shows another organization's topics when this
            // one has none.
            mSubscribedTopics.setText("");
            mTopicsBtn.setVisibility(View.GONE);
            if(mTopics != null) {
                // The key must match the String.valueOf(org.id) form that getAvailableTopics uses.
                List<ECTopicData> orgTopics = mTopics.get(Integer.toString(mItem.id));
                if(orgTopics != null && orgTopics.size() > 0) {
                    mTopicsBtn.setVisibility(View.VISIBLE);
                    // Sorts the shared list in place; the dialog sorts it the same way, so both
                    // see one order.
                    Collections.sort(orgTopics, (lhs, rhs) -> lhs.name.compareToIgnoreCase(rhs.name));
                    List<ECTopicData> checkedTopics = new ArrayList<>();
                    StringBuilder topicString = new StringBuilder();
                    for (ECTopicData topic : orgTopics) {
                        if(topic.subscribed) {
                            checkedTopics.add(topic);
                            // Builds "Alerts,Fire," for subscribed topics Alerts and Fire. The
                            // substring below drops the trailing comma, giving "Alerts,Fire".
                            topicString.append(topic.name).append(",");
                        }
                    }
                    if(checkedTopics.size() > 0) {
                        mSubscribedTopics.setText(topicString.substring(0, topicString.toString().length() - 1));
                    }
                }
            }
        }

        /**
         * Does nothing until topics have loaded or when this organization has no entry in the map.
         */
        public void openSubscribedAlertTopics(View view) {
            if(mTopics == null) return;
            List<ECTopicData> orgTopics = mTopics.get(Integer.toString(mItem.id));
            if(orgTopics == null) return;
            // Sorting before the cursor is built makes cursor row numbers equal the orgTopics
            // indices that the click listener uses.
            Collections.sort(orgTopics, (lhs, rhs) -> lhs.name.compareToIgnoreCase(rhs.name));
            List<ECTopicData> checkedTopics = new ArrayList<>();
            List<ECTopicData> uncheckedTopics = new ArrayList<>();
            // The "_id" column is required by the cursor adapter the dialog builds; "subscribed"
            // and "name" are named below as the check and label columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "subscribed"});

            for (ECTopicData topic : orgTopics) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add("_id", topic.id);
                row.add("name", topic.name);
                // Stored as 1 or 0 because the dialog reads the check column as an integer.
                row.add("subscribed", topic.subscribed ? 1 : 0);
                // Topics that are already subscribed start in checkedTopics, so OK sends them
                // again in the subscribe request.
                if(topic.subscribed) {
                    checkedTopics.add(topic);
                }
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
            builder.setMultiChoiceItems(cursor,
                "subscribed", "name",
                (dialog, which, isChecked) -> {
                    // which is the row position, and it matches orgTopics because of the sort
                    // above.
                    ECTopicData clickedTopic = orgTopics.get(which);
                    // Checking a topic moves it to checkedTopics. Unchecking moves it to
                    // uncheckedTopics only if it was in checkedTopics; otherwise the click changes
                    // neither list.
                    if (isChecked){
                        checkedTopics.add(clickedTopic);
                        if(uncheckedTopics.contains(clickedTopic)) {
                            uncheckedTopics.remove(clickedTopic);
                        }
                    }
                    else {
                        if(checkedTopics.contains(clickedTopic)) {
                            if(checkedTopics.contains(clickedTopic)){
                                checkedTopics.remove(clickedTopic);
                            }
                            uncheckedTopics.add(clickedTopic);
                        }
                    }

                });
            builder.setTitle(mContext.getString(R.string.SUBSCRIBED_ALERT_TOPICS))
                    .setPositiveButton("OK", (dialog, which) -> {
                        // One loading dialog covers both requests and is dismissed by whichever
                        // callback comes first. If neither list has entries, no request is sent
                        // and it is dismissed at once below. The topics' subscribed flags change
                        // only once the server accepts, so Cancel leaves them as they were.
                        SpotsDialog.Builder loadingDialogBuilder = new SpotsDialog.Builder();
                        loadingDialogBuilder.setContext(mContext)
                                .setMessage(" ");
                        // The same dialog object is captured by both request callbacks below.
                        final AlertDialog loadingDialog = loadingDialogBuilder.build();
                        loadingDialog.show();
                        ECClientData client = new ECClientData(mContext);
                        // The request sends the whole checked list, not just the topics checked in
                        // this dialog.
                        if(checkedTopics.size() > 0) {
                            ECSDK.subscribeToTopics(mContext, new ECAPIListener() {
                                @Override
                                public void onAPICompleted(Object response) {
                                    // On error this update is skipped, so the flags and the row
                                    // stay as they were before the dialog.
                                    for (ECTopicData topic : checkedTopics) {
                                        topic.subscribed = true;
                                    }
                                    notifyDataSetChanged();
                                    // Because of the isShowing check, the callback that arrives
                                    // second finds the dialog gone and does nothing.
                                    if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                                        loadingDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onAPIError(ECError error) {
                                    if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                                        loadingDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onAPIProgress(long bytesSent, long bytesTotal) {

                                }
                            }, client, mItem, checkedTopics);
                        }
                        if(uncheckedTopics.size() > 0) {
                            // Runs alongside the subscribe request; the two may finish in either
                            // order.
                            ECSDK.unsubscribeToTopics(mContext, new ECAPIListener() {
                                @Override
                                public void onAPICompleted(Object response) {
                                    for (ECTopicData topic : uncheckedTopics) {
                                        // Only topics moved from checked to unchecked in this
                                        // dialog are cleared.
                                        topic.subscribed = false;
                                    }
                                    notifyDataSetChanged();
                                    if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                                        loadingDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onAPIError(ECError error) {
                                    if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                                        loadingDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onAPIProgress(long bytesSent, long bytesTotal) {

                                }
                            }, client, mItem, uncheckedTopics);
                        }
                        if(uncheckedTopics.size() == 0 && checkedTopics.size() == 0){
                            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                                loadingDialog.dismiss();
                            }
                        }
                    }).setNegativeButton("Cancel", (dialog, id) -> {
                        // Cancel sends nothing and leaves both lists unused.
                        dialog.dismiss();
                    })

                .create().show();
        }

        /**
         * Opens a loading dialog and asks the server to remove the user from the bound
         * organization. Local removal happens only when the server accepts.
         */
        public void removeOrganization(View view) {
            if (mContext != null) {
                SpotsDialog.Builder builder = new SpotsDialog.Builder();
                builder.setContext(mContext)
                        .setMessage(" ");
                final AlertDialog loadingDialog = builder.build();
                loadingDialog.show();
                ECClientData client = new ECClientData(mContext);
                // The holder may be bound to another org by the time the server answers.
                final ECOrganizationData org = mItem;
                ECSDK.leaveOrganizations(mContext, new ECAPIListener() {

                    @Override
                    public void onAPICompleted(Object response) {
                        // On error this is skipped and the row stays. This callback does not
                        // refresh the adapter itself.
                        ECOrganizationHelper.removeOrganization(mContext, org);
                        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAPIError(ECError error) {
                        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAPIProgress(long bytesSent, long bytesTotal) {

                    }
                }, client, new ArrayList<>(Arrays.asList(mItem)));
            }
        }

        /**
         * Makes the bound organization the active one. It does not rebind, so the stars change
         * only on the next bind.
         */
        public void setActiveOrg(ImageButton btn) {
            if (mContext != null) {
                ECOrganizationHelper.setActiveOrg(mContext, mItem);
            }
        }

        @Override
        public String toString() {
            // Adds the displayed name to the default text to make holders easier to tell apart in
            // logs.
            return super.toString() + " '" + mOrgNameTV.getText() + "'";
        }

        /**
         * Rebuilds the registration field views between the container's first and last child for
         * the bound organization; bind calls it only when there are fields.
         */
        public void setupRegFields() {
            final LayoutInflater mInflater = LayoutInflater.from(mContext);
            // Keep the first and last child, drop previously added field views
            if (mExtraFieldsContainerLL.getChildCount() > 2) {
                // Removes everything except the two ends. For example, with five children it
                // removes three views starting at index 1, leaving two.
                mExtraFieldsContainerLL.removeViews(1, mExtraFieldsContainerLL.getChildCount() - 2);
            }

            // Each field's views are inserted at index 1, so later fields appear above earlier
            // ones.
            for (ECRegistrationFieldData regField : mItem.registrationFields) {
                // The group code field is matched by name ignoring case and gets a localized label
                // plus a switch that shows or hides it.
                if (regField.name.equalsIgnoreCase("group_code")) {
                    // The row view is given as the parent only for layout parameters; the view is
                    // added to the container later.
                    final View fieldLayout = mInflater.inflate(R.layout.view_organization_registration_field, (ViewGroup) mView, false);

                    TextView lbl = fieldLayout.findViewById(R.id.org_info_field_label);
                    lbl.setText(fieldLayout.getResources().getString(R.string.profile_group_code));
                    EditText txt = fieldLayout.findViewById(R.id.org_info_field_tv);
                    txt.setText(regField.value);
                    txt.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Edits are written straight into the organization's field object in
                            // memory; nothing here sends them to the server.
                            regField.value = editable.toString();
                        }
                    });

                    final Switch employeeSwitch = new Switch(fieldLayout.getContext());
                    employeeSwitch.setText(fieldLayout.getResources().getString(R.string.profile_employee));
                    float scale = fieldLayout.getResources().getDisplayMetrics().density;
                    // Converts density-independent units to pixels with rounding; at density 2.0,
                    // 20 gives 40.5, which truncates to 40.
                    int paddingLeftRight = (int) (20 * scale + 0.5f);
                    int paddingTopBottom = (int) (8 * scale + 0.5f);
                    employeeSwitch.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
                    employeeSwitch.setBackgroundColor(ContextCompat.getColorStateList(fieldLayout.getContext(), R.color.ec_c_background).getDefaultColor());

                    // The switch starts on only when a code is present. It is set before its
                    // listener is added, so this does not run the listener.
                    if (regField.value == null || regField.value.isEmpty()) {
                        fieldLayout.setVisibility(View.GONE);
                        employeeSwitch.setChecked(false);
                    } else {
                        fieldLayout.setVisibility(View.VISIBLE);
                        employeeSwitch.setChecked(true);
                    }
                    employeeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Turning the switch off only hides the field; the value typed so far
                            // stays in regField.
                            fieldLayout.setVisibility(b ? View.VISIBLE : View.GONE);
                        }
                    });
                    txt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // The field goes in first and the switch second, both at index 1, so the
                    // switch ends up directly above the field.
                    mExtraFieldsContainerLL.addView(fieldLayout, 1);
                    mExtraFieldsContainerLL.addView(employeeSwitch,1);
                } else {
                    // All other fields use their raw name as the label and are always visible.
                    final View fieldLayout = mInflater.inflate(R.layout.view_organization_registration_field, (ViewGroup) mView, false);

                    TextView lbl = fieldLayout.findViewById(R.id.org_info_field_label);
                    lbl.setText(regField.name);
                    EditText txt = fieldLayout.findViewById(R.id.org_info_field_tv);
                    txt.setText(regField.value);
                    txt.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            regField.value = editable.toString();
                        }
                    });

                    mExtraFieldsContainerLL.addView(fieldLayout, 1);
                }
            }
        }
    }
}
