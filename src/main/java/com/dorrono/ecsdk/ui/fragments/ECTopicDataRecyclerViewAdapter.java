/*
 * Shows a list of topics with a checkmark on the subscribed ones, and toggles a topic's
 * subscription when its row is tapped. A tap sends a subscribe or unsubscribe request through
 * ECSDK for that one topic, using the active organization, and shows a spinner dialog while the
 * request runs. When the server answers, the holder sets the checkmark and the topic's subscribed
 * flag, and writes the topic back into the list. The constructor keeps the caller's list itself
 * rather than a copy, so the caller sees these flag changes.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;

public class ECTopicDataRecyclerViewAdapter extends RecyclerView.Adapter<ECTopicDataRecyclerViewAdapter.ViewHolder> {

    private final List<ECTopicData> mValues;

    public ECTopicDataRecyclerViewAdapter(List<ECTopicData> items) {
        mValues = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_topic_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // mItem is stored so that the click handler reads the subscribed flag when the row is
        // tapped, not when it was bound.
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(mValues.get(position).name);
        holder.mCheckMark.setVisibility(mValues.get(position).subscribed ? View.VISIBLE : View.INVISIBLE);
        // MULTIPLY tints the checkmark image with the selected-icon colour while keeping its
        // shape.
        holder.mCheckMark.setColorFilter(ContextCompat.getColor(holder.mView.getContext(), R.color.ec_c_icon_selected), PorterDuff.Mode.MULTIPLY);

        // Each bind replaces the previous listener, so a recycled holder acts on its new row. The
        // position captured here is the bind-time position, and both callbacks later write to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful subscribe, the flag on the same object is already true. The
                // next tap therefore unsubscribes without waiting for a rebind.
                if (holder.mItem.subscribed) {
                    holder.unsubscribe(position);
                } else {
                    holder.subscribe(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The holder is an inner class rather than a static one, so its request callbacks can write
     * into the adapter's mValues.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mCheckMark;
        public final TextView mContentView;
        public ECTopicData mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCheckMark = view.findViewById(R.id.selected_checkmark);
            mContentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }

        /**
         * Builds the request from the active organization and a new ECClientData, and sends only
         * the current topic. On success the checkmark is shown and the flag becomes true; on error
         * the checkmark is hidden and the flag becomes false. The dialog is dismissed on both
         * paths.
         */
        public void subscribe(Integer position) {
            ECOrganizationData organizationData = ECOrganizationHelper.getActiveOrg(mView.getContext());
            AlertDialog loadingDialog = new SpotsDialog.Builder()
                    .setContext(mView.getContext())
                    .setMessage(mView.getContext().getResources().getString(R.string.text_sending))
                    .build();
            loadingDialog.show();
            ECClientData clientData = new ECClientData(mView.getContext());
            // The holder may be bound to another topic by the time the server answers.
            final ECTopicData item = mItem;
            ECSDK.subscribeToTopics(mView.getContext(), new ECAPIListener() {
                @Override
                public void onAPICompleted(Object object) {
                    // item is the same object the list holds; set stores it back at the position
                    // captured when the row was bound.
                    mCheckMark.setVisibility(View.VISIBLE);
                    item.subscribed = true;
                    // The adapter is not notified here; the visible change comes only from the
                    // direct setVisibility call above.
                    mValues.set(position, item);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onAPIError(ECError error) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    mCheckMark.setVisibility(View.INVISIBLE);
                    item.subscribed = false;
                    mValues.set(position, item);
                }

                @Override
                public void onAPIProgress(long bytesWritten, long totalsize) {

                }
            }, clientData, organizationData, Arrays.asList(mItem));
        }

        /**
         * Mirror of subscribe: on success the checkmark is hidden and the flag cleared; on error
         * both are restored to subscribed.
         */
        public void unsubscribe(Integer position) {
            ECOrganizationData organizationData = ECOrganizationHelper.getActiveOrg(mView.getContext());
            AlertDialog loadingDialog = new SpotsDialog.Builder()
                    .setContext(mView.getContext())
                    .setMessage(" ")
                    .build();
            loadingDialog.show();
            ECClientData clientData = new ECClientData(mView.getContext());
            final ECTopicData item = mItem;
            ECSDK.unsubscribeToTopics(mView.getContext(), new ECAPIListener() {
                @Override
                public void onAPICompleted(Object object) {
                    mCheckMark.setVisibility(View.INVISIBLE);
                    item.subscribed = false;
                    mValues.set(position, item);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onAPIError(ECError error) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    mCheckMark.setVisibility(View.VISIBLE);
                    item.subscribed = true;
                    mValues.set(position, item);
                }

                @Override
                public void onAPIProgress(long bytesWritten, long totalsize) {

                }
            }, clientData, organizationData, Arrays.asList(mItem));
        }
    }
}
