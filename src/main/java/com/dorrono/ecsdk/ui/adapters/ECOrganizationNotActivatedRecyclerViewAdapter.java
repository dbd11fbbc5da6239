/*
 * Shows a name-sorted list of organizations that are not yet activated, with remove,
 * resend-activation and refresh buttons on each row. Each button shows a spinner dialog on the
 * adapter's context, starts an asynchronous call through the SDK or the organization helper, and
 * dismisses the spinner from the callback on success or error. A successful removal or resend
 * drops the organization from the stored not-activated list; a removal also requests the
 * organization list again. The adapter's own list is never changed after construction, so rows
 * change only when the caller supplies new data.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.databinding.FragmentOrganizationNotActivatedBinding;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import dmax.dialog.SpotsDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ECOrganizationNotActivatedRecyclerViewAdapter extends RecyclerView.Adapter<ECOrganizationNotActivatedRecyclerViewAdapter.ViewHolder> {

    private final List<ECOrganizationData> mValues;
    private Context mContext;

    /**
     * Sorts the caller's list in place, so the caller sees the new order too; for example "beta"
     * and "Alpha" become Alpha, beta. Every name must be non-null or compareToIgnoreCase throws.
     */
    public ECOrganizationNotActivatedRecyclerViewAdapter(List<ECOrganizationData> items, Context context) {

        Collections.sort(items, new Comparator<ECOrganizationData>() {
            @Override
            public int compare(ECOrganizationData o1, ECOrganizationData o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        mValues = items;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FragmentOrganizationNotActivatedBinding itemBinding = FragmentOrganizationNotActivatedBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(itemBinding);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.mItem = mValues.get(position);

        // A null entry leaves mItem null and the name label unchanged from any earlier bind.
        if(holder.mItem == null)
            return;

        holder.mOrgNameTV.setText(mValues.get(position).name);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Non-static so that the button handlers can reach the adapter's mContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public TextView mOrgNameTV;
        public ECOrganizationData mItem;

        public ViewHolder(FragmentOrganizationNotActivatedBinding itemBinding) {
            super(itemBinding.getRoot());
            mView = itemBinding.getRoot();

            mOrgNameTV = itemBinding.addOrgItemNameTv;

            // The three handlers act on mItem as it is when the button is tapped.
            itemBinding.deletePrivateOrgBtn.setOnClickListener(this::removeOrganizationActivation);
            itemBinding.privateOrgResendActivationBtn.setOnClickListener((v) -> {
                resendActivation();
            });
            itemBinding.privateOrgRefreshBtn.setOnClickListener((v) -> {
                refreshOrgs();
            });
        }

        /**
         * Shows a spinner with a blank message. On success the organization is dropped from the
         * local not-activated list and the organizations are listed again. On error only the
         * spinner is dismissed.
         */
        public void removeOrganizationActivation(View view){
            if(mContext != null){

                android.app.AlertDialog loadingDialog = new SpotsDialog.Builder().setContext(mContext).setMessage(" ").build();

                loadingDialog.show();

                ECClientData clientData = new ECClientData(mContext);
                // The holder may be bound to another organization by the time the server answers.
                final ECOrganizationData org = mItem;

                ECSDK.removeActivation(mContext,
                        new ECAPIListener() {
                            @Override
                            public void onAPIProgress(long bytes, long sent) {

                            }

                            @Override
                            public void onAPICompleted(Object o) {
                                ECOrganizationHelper.removeNotActivatedOrg(mContext, org);
                                ECOrganizationHelper.apiOrganizationList(mContext, true, null);
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onAPIError(ECError error) {
                                loadingDialog.dismiss();

                            }
                        }, clientData, mItem);
            }
        }


        /**
         * On success the organization is dropped from the not-activated list, but unlike removal
         * the organization list is not requested again. On error only the spinner is dismissed.
         */
        public void resendActivation(){
            if(mContext != null) {
                android.app.AlertDialog loadingDialog = new SpotsDialog.Builder().setContext(mContext).setMessage(" ").build();

                loadingDialog.show();
                ECClientData clientData = new ECClientData(mContext);
                // Captured for the same reason as in removeOrganizationActivation, since the
                // success callback may run after the holder is rebound.
                final ECOrganizationData org = mItem;
                ECSDK.resendActivation(mContext,
                        new ECAPIListener() {
                            @Override
                            public void onAPIProgress(long bytes, long sent) {

                            }

                            @Override
                            public void onAPICompleted(Object o) {
                                ECOrganizationHelper.removeNotActivatedOrg(mContext, org);
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onAPIError(ECError error) {
                                loadingDialog.dismiss();

                            }
                        }, clientData, mItem);
            }
        }


        /**
         * Requests the organization list with the flag false and a listener, whereas removal
         * passes true and no listener. The spinner is dismissed on either outcome.
         */
        public void refreshOrgs(){

            if(mContext != null) {
                android.app.AlertDialog loadingDialog = new SpotsDialog.Builder().setContext(mContext).setMessage(" ").build();

                loadingDialog.show();
                ECOrganizationHelper.apiOrganizationList(mContext, false,  new ECAPIListener<Map<String, List<ECOrganizationData>>>() {
                    @Override
                    public void onAPIProgress(long bytes, long sent) {

                    }

                    @Override
                    public void onAPICompleted(Map<String, List<ECOrganizationData>> o) {
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onAPIError(ECError error) {
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                    }
                });
            }
        }

        @Override
        public String toString() {
            // Appends the displayed organization name in quotes to the default holder description.
            return super.toString() + " '" + mOrgNameTV.getText() + "'";
        }
    }

}
