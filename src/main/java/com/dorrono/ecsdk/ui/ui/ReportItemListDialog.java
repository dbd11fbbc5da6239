/*
 * Shows one list of report options as a dialog. The constructor stores the title, items and
 * listener, onCreate binds them to the layout, and a row tap dismisses the dialog and passes the
 * matching item to the listener.
 */
package com.dorrono.ecsdk.ui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.dorrono.ecsdk.api.model.ECGenericData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.adapters.ECGenericDataAdapter;

import java.util.List;

/**
 * One level of the report option picker. Picking a row closes the dialog and hands the option to
 * the listener. Sub-levels (isTop false) are not closed by a touch outside.
 */
public class ReportItemListDialog extends AppCompatDialog {

    public interface OnItemPickedListener {
        void onItemPicked(ECGenericData item);
    }

    private final String mTitle;
    private final List<ECGenericData> mItems;
    private final OnItemPickedListener mListener;

    public ReportItemListDialog(Activity activity, String title, List<ECGenericData> items, boolean isTop, OnItemPickedListener listener) {
        super(activity);
        mTitle = title;
        mItems = items;
        mListener = listener;
        // Must come before setContentView, which runs later in onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(isTop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_item_list);
        ((TextView) findViewById(R.id.report_item_list_title)).setText(mTitle);
        ListView listView = findViewById(R.id.report_item_list);
        listView.setAdapter(new ECGenericDataAdapter(getContext(), mItems));
        // position indexes mItems, the same list given to the adapter. The dialog is dismissed
        // before the listener runs.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            mListener.onItemPicked(mItems.get(position));
        });
    }
}
