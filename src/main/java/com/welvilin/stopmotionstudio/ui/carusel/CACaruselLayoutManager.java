/*
 * Linear layout manager whose smooth scrolls end with the target item centered, optionally shifted
 * by a fraction of an item's width. A caller first stores the fraction and item width with
 * setOffsetFraction, then calls smoothScrollToPosition. The inner scroller reads both fields when
 * it computes the final distance.
 */
package com.welvilin.stopmotionstudio.ui.carusel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CACaruselLayoutManager extends LinearLayoutManager {

    /**
     * Width of the first laid-out child, taken as the width of every item. It stays 0 until
     * setOffsetFraction finds a child.
     */
    int itemWidth;
    float fraction;

    /**
     * Creates a carousel layout manager with the given orientation.
     *
     * @param context       Current context, will be used to access resources.
     * @param orientation   Layout orientation. Should be {@link #HORIZONTAL} or {@link
     *                      #VERTICAL}.
     * @param reverseLayout When set to true, layouts from end to start.
     */
    public CACaruselLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        CenteringSmoothScroller scroller = new CenteringSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private class CenteringSmoothScroller extends LinearSmoothScroller {

        CenteringSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Returns how far the target view must move: the box center minus the item center, minus
         * the fraction offset. The snapPreference argument is ignored, and the scroll direction is
         * used instead.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                      int snapPreference) {
            int snap = getHorizontalSnapPreference();

            // The view span is rebuilt to exactly itemWidth: measured back from the end when there
            // is no direction, and forward from the start when scrolling toward the end. The
            // center is then taken from a full item width.
            if (snap == 0) {
                viewStart = viewEnd - itemWidth;
            }
            if (snap > 0) {
                if (viewEnd - viewStart != itemWidth) {
                    viewEnd = viewStart + itemWidth;
                }
            }
            int visibleCenterX = boxStart + (boxEnd - boxStart)/2;
            int elementCenterX = viewStart + (viewEnd - viewStart)/2;

            // With box 0..1000, view 300..500 and fraction 0.5, diff is 500 - 400 - 100 = 0. That
            // leaves the item's center half a width left of the box center.
            int frac = (int)(itemWidth * fraction);
            int diff =  visibleCenterX  - elementCenterX - frac;
            return diff;
        }
    }


    public void setOffsetFraction(float fraction) {

        // With no children nothing is stored, and the previous width and fraction stay in effect.
        View view = getChildAt(0);
        if(view == null) {
            return;
        }
        itemWidth = view.getWidth();
        this.fraction = fraction;
    }

    /**
     * Constructor used when the layout manager is named in XML on a RecyclerView.
     */
    public CACaruselLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }
}
