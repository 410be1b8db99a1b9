package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

/**
 * A grid whose column count is as many columns of the given width as fit the list, at least one.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    /**
     * The column width in pixels.
     */
    public int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidthDips) {
        // One column until the first layout knows the width.
        super(context, 1);
        columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnWidthDips,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before the list is first measured its width is 0, and the span count is then left as it
        // is. For example, 1000 px of room and 300 px columns give 3 columns.
        if (width > 0)
            setSpanCount(Math.max(1, width / columnWidth));
        super.onLayoutChildren(recycler, state);
    }
}
