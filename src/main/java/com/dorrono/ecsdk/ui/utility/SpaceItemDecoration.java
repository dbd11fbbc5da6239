/*
 * Separates RecyclerView items by a fixed pixel gap. The gap goes on the top and bottom for a
 * vertical LinearLayoutManager, and on the left and right for every other layout.
 */
package com.dorrono.ecsdk.ui.utility;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts spacing pixels between the items of a linear list; includeEdge also puts it before the
 * first and after the last item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;
    private final boolean mIncludeEdge;

    public SpaceItemDecoration(int spacing, boolean includeEdge) {
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int before = (mIncludeEdge && position == 0) ? mSpacing : 0;
        // Trailing space goes on every item but the last when includeEdge is off. With spacing 8
        // and three items that gives 8, 8, 0; includeEdge adds 8 before the first item and keeps 8
        // after the last.
        int after = (!mIncludeEdge && position == state.getItemCount() - 1) ? 0 : mSpacing;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof LinearLayoutManager && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.VERTICAL) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }
}
