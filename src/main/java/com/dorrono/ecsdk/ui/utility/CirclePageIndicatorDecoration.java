/*
 * Draws a row of page dots at the bottom of a horizontal RecyclerView. getItemOffsets reserves a
 * strip below each item, and onDrawOver paints the dots centred in that strip, highlighting the
 * first visible position.
 */
package com.dorrono.ecsdk.ui.utility;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one dot per item below a horizontal list, the dot of the first visible item highlighted.
 */
public class CirclePageIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Sizes are converted from dp using the system density: a 16 dp strip, 3 dp dots and 8 dp
     * gaps.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;
    private final int mIndicatorHeight = (int) (DP * 16);
    private final float mRadius = DP * 3;
    private final float mPadding = DP * 8;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int itemCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // Fewer than two items, or a layout manager that is not linear, draws nothing.
        if (itemCount < 2 || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int active = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        // With 3 items at density 1, the width is 2*3*3 + 8*2 = 34, so on a 360 px wide list the
        // dot centres are at 166, 180 and 194.
        float totalWidth = 2 * mRadius * itemCount + mPadding * (itemCount - 1);
        float x = (parent.getWidth() - totalWidth) / 2f + mRadius;
        float y = parent.getHeight() - mIndicatorHeight / 2f;
        for (int i = 0; i < itemCount; i++) {
            // The active dot is opaque white and the others translucent white; a position of -1,
            // returned when nothing is visible, highlights none.
            mPaint.setColor(i == active ? 0xFFFFFFFF : 0x66FFFFFF);
            c.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mPadding;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Keeps the items from covering the dots drawn in this strip.
        outRect.bottom = mIndicatorHeight;
    }
}
