/*
 * ArrayAdapter that draws each ECGenericData row from the multiline dropdown layout, reusing
 * recycled rows through view binding.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorrono.ecsdk.api.model.ECGenericData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.databinding.MultilineSpinnerDropdownItemBinding;

import java.util.List;

/**
 * Rows of report options: the option name, and a chevron when the option has a sub-list.
 */
public class ECGenericDataAdapter extends ArrayAdapter<ECGenericData> {

    public ECGenericDataAdapter(Context context, List<ECGenericData> items) {
        super(context, R.layout.multiline_spinner_dropdown_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound instead of inflated again. Inflating with attach false leaves
        // adding the row to the parent to the list view.
        MultilineSpinnerDropdownItemBinding binding = convertView == null
                ? MultilineSpinnerDropdownItemBinding.inflate(LayoutInflater.from(getContext()), parent, false)
                : MultilineSpinnerDropdownItemBinding.bind(convertView);
        ECGenericData item = getItem(position);
        binding.text1.setText(item.name);
        // GONE rather than INVISIBLE, so a row without a sub-list does not reserve the chevron's
        // space. A null list and an empty list are treated alike.
        binding.moreImageView.setVisibility(item.list != null && !item.list.isEmpty() ? View.VISIBLE : View.GONE);
        return binding.getRoot();
    }
}
