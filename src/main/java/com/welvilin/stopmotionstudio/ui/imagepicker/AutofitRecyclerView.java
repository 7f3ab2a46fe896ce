/*
 * A RecyclerView that shows a grid and picks the number of columns from its measured width.
 * android:columnWidth is read once at construction, and every measure pass divides the width by
 * it. Without the attribute, the grid stays at one column.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager gridLayoutManager;
    private int columnWidth = -1;

    /**
     * Reads the column width attribute and installs a grid layout manager.
     */

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // A missing attribute leaves -1, which turns off the column fitting in onMeasure.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // The grid starts with one column until the first measure pass sets the real count.
        gridLayoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(gridLayoutManager);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Change the layout.
     * @param widthMeasureSpec      The width.
     * @param heightMeasureSpec     The height.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (columnWidth > 0) {
            // Integer division decides the count: a width of 1080 px with 300 px columns gives 3,
            // and a width of 250 px gives 0, which is raised to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            gridLayoutManager.setSpanCount(spanCount);
        }
    }
}
