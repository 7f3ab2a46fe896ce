/*
 * RecyclerView that treats the item under its center as the selected one and tracks position as a
 * fractional offset, where 2.5 lies halfway between the centers of items 2 and 3. onScrolled
 * updates selectedPosition and reports changes to the listener. jumpToOffset places items
 * directly, while scrollToOffset animates through CACaruselLayoutManager by handing it the
 * fractional part before a smooth scroll. Offsets are converted using the first child's width, so
 * items are taken to be equal in width.
 */
package com.welvilin.stopmotionstudio.ui.carusel;

import app.core.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CACaruselView extends RecyclerView {

    private int selectedPosition;
    private boolean continuousUpdate = true;
    protected CaruselViewListener caruselListener;

    public CACaruselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CaruselViewListener {
        void onPositionChanged(int position);
    }

    public float getOffset() {
        float centerX = getMeasuredWidth()/2;
        float centerY = getMeasuredHeight()/2;

        View vc = findChildViewUnder(centerX,centerY);
        if(vc == null) {
            // no need to update offset
            return 0.0f;
        }
        int idx = getChildAdapterPosition(vc);
        // offsetX is how far the centered child's middle lies right of the view center. For item
        // 3, width 200, with its middle 50 px right of center, the offset is 3 - 50/200 = 2.75.
        float offsetX = vc.getX() +vc.getWidth()/2-centerX;
        float offset = idx - offsetX/vc.getWidth();
        return offset;
    }

    public int getSelectedItemPosition() {
        // Negative values, such as the -1 that onScrolled stores when no item is under the center,
        // are reset to 0 here.
        if(selectedPosition < 0) {

            DebugLog.logDebug("Selected item is out of range. Set back to 0 for now.");
            selectedPosition = 0;
        }
        return selectedPosition;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // While inserted or removed items animate, moved cells are still drawn at their old
        // places, so the cell under the center is not the one scrolled to.
        if (isAnimating()) return;
        float centerX = getMeasuredWidth()/2;
        float centerY = getMeasuredHeight()/2;

        View vc = findChildViewUnder(centerX,centerY);
        int idx = getChildAdapterPosition(vc);
        if(idx == -1) {
            DebugLog.logDebug("CACaruselView - 63 - Index is -1");
        }

        // The position is stored on any change. The listener fires only when continuous updates
        // are on.
        if(idx != selectedPosition) {
            selectedPosition = idx;
            if(continuousUpdate && caruselListener != null) {
                caruselListener.onPositionChanged(idx);
            }
       }
    }

    public void jumpToOffset(float offset) {
        View child = getChildAt(0);
        if(child == null) {
            DebugLog.logDebug("Carusel is not ready yet. No layout.");
            return;
        }
        // Every item is taken to be as wide as this first child.
        int width = child.getWidth();

        int firstIndex = (int)offset;
        // xPos centers the item: a 1000 px view and a 200 px item give 400. Offset 2.25 then
        // subtracts 50, placing item 2 at 350, so getOffset reads 2.25 back.
        int xPos = (getWidth() / 2) - (width / 2);
        int diffX = (int) (width * (offset - firstIndex));
        // Item 0 is instead placed with half its width before the start edge.
        if (firstIndex == 0) {
            xPos = (width / 2)*-1;
        }
        if(firstIndex == -1) {
            DebugLog.logDebug("CACaruselView - 137 - Index is -1");
        }
        selectedPosition = firstIndex;

        LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
        llm.scrollToPositionWithOffset(firstIndex, xPos - diffX);
    }

    public void scrollToOffset(float offset, boolean smooth) {
        if(smooth == false) {
            jumpToOffset(offset);
            return;
        }

        if(offset < 0.0f) {
            DebugLog.logDebugFormat("Can't scroll to offset: %f",offset);
            return;
        }

        // When the view is already at the offset, no scroll happens and onScrolled will not fire,
        // so the listener is told the current position directly.
        if(getOffset() == offset) {
            if(caruselListener != null) {
                caruselListener.onPositionChanged(selectedPosition);
            }
            return;
        }

        // For example, 3.4 becomes item 3 with fraction 0.4. The fraction must be stored before
        // smoothScrollToPosition, because the scroller reads it when it finds the item.
        int globalIdx = (int) offset;
        float localOffset = offset - globalIdx;
        // With any other layout manager, the smooth request is dropped.
        if(getLayoutManager() instanceof CACaruselLayoutManager) {
            CACaruselLayoutManager layoutManager = (CACaruselLayoutManager) getLayoutManager();
            layoutManager.setOffsetFraction(localOffset);
            this.smoothScrollToPosition(globalIdx);
        }
    }

    public void jumpToItem(int index) {
        jumpToOffset(index);
    }

    public void scrollToItem(int index, boolean smooth) {
        scrollToOffset(index, smooth);
    }

    public void setCaruselViewListener(CaruselViewListener listener) {
        caruselListener = listener;
    }

    /**
     * This only mutes notifications from onScrolled. scrollToOffset still reports when the view is
     * already at the offset.
     */
    public void setContinousUpdate(boolean continous) {

        continuousUpdate = continous;

    }
}
