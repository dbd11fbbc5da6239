package com.dorrono.elertssharedsdk.adapters;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ui.model.ECUIMoreItem;
import com.dorrono.elertssharedsdk.R;
import com.dorrono.elertssharedsdk.fragments.ECMoreItemFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ECUIMoreItem}.
 */
public class ECMoreItemRecyclerViewAdapter extends RecyclerView.Adapter<ECMoreItemRecyclerViewAdapter.ViewHolder> {

    private final List<ECUIMoreItem> mValues;
    private final ECMoreItemFragment.OnListFragmentInteractionListener mListener;

    public ECMoreItemRecyclerViewAdapter(List<ECUIMoreItem> items, ECMoreItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_moreitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Rows are recycled, so the footer is hidden on every bind and shown again only for the
        // last row below.
        holder.mFooterContainer.setVisibility(View.GONE);

        // The description header belongs to the first row only. The else branch clears a header
        // left over from a recycled holder.
        if (position == 0) {
            holder.mHeaderContainer.setVisibility(View.VISIBLE);
            holder.mHeaderTV.setText(com.dorrono.ecsdk.ui.R.string.more_about_description);
        } else {
            holder.mHeaderContainer.setVisibility(View.GONE);
        }

        holder.mContentView.setText(mValues.get(position).name);
        holder.mIconView.setImageDrawable(holder.mItem.icon);

        // The last row also carries the app version footer. For example, versionName "2.3" and
        // versionCode 41 give the more_version string followed by ":2.3.41". If the package lookup
        // fails, versionName stays null and the footer stays hidden.
        if (position == mValues.size() -1) {
            String versionName = null;
            int versionCode = 0;
            try {
                PackageInfo pinfo = holder.mView.getContext().getPackageManager().getPackageInfo(holder.mView.getContext().getPackageName(), 0);
                versionName = pinfo.versionName;
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (versionName != null) {
                holder.mFooterTV.setText(holder.mView.getContext().getString(com.dorrono.ecsdk.ui.R.string.more_version) + ":" + versionName + "." + Integer.toString(versionCode));
                holder.mFooterContainer.setVisibility(View.VISIBLE);
            }
        }

        // This row is matched by its display name, ignoring case, so renaming the item drops the
        // "Dev Options" header. It runs after the position check, so on row 0 it replaces the
        // description header text.
        if (holder.mItem.name.equalsIgnoreCase("Disable Dev Mode")) {
            holder.mHeaderContainer.setVisibility(View.VISIBLE);
            holder.mHeaderTV.setText("Dev Options");
        }


        // The icon is tinted with only the default color of the state list, so pressed or disabled
        // states do not change the tint.
        holder.mIconView.setColorFilter(AppCompatResources.getColorStateList(holder.mView.getContext(), com.dorrono.ecsdk.ui.R.color.ec_c_icon).getDefaultColor());

        // The click reads holder.mItem when the tap happens, so it reports whichever item the
        // holder is bound to at that moment.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ECUIMoreItem mItem;
        public LinearLayout mHeaderContainer;
        public TextView mHeaderTV;
        public TextView mContentView;
        public ImageView mIconView;
        public LinearLayout mFooterContainer;
        public TextView mFooterTV;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mHeaderContainer = view.findViewById(R.id.more_item_header_container);
            mHeaderTV = view.findViewById(R.id.more_item_header_tv);
            mContentView = view.findViewById(R.id.more_item_tv);
            mIconView = view.findViewById(R.id.more_item_iv);
            mFooterContainer = view.findViewById(R.id.more_item_footer_container);
            mFooterTV = view.findViewById(R.id.more_item_footer_tv);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
