// Small own replacement for the com.ryanharter tooltips library, which no registry serves.
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tooltip.TooltipBubble;

/**
 * Overlay (in the activity layout) that shows tooltips beside their anchor views. A touch
 * dismisses the tooltips that ask for it. Own small replacement of the tooltips library's layout.
 */
public class ToolTipLayout extends FrameLayout {

    public interface ToolTipDismissedListener {
        void onToolTipDismissed();
    }

    private final List<TooltipBubble> tooltips = new ArrayList<>();
    private ToolTipDismissedListener dismissedListener;
    private boolean dimWhenShowingToolTips = true;

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimWhenShowingToolTips(boolean dim) {
        this.dimWhenShowingToolTips = dim;
    }

    public void setToolTipDismissedListener(ToolTipDismissedListener listener) {
        this.dismissedListener = listener;
    }

    /**
     * Places the tooltip's content beside its anchor, on the side of its gravity.
     */
    public void addTooltip(TooltipBubble tooltip) {
        tooltips.add(tooltip);
        View content = tooltip.getContentView();
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (dimWhenShowingToolTips)
            setBackgroundColor(Color.argb(128, 0, 0, 0));
        content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        int[] anchor = new int[2];
        View anchorView = tooltip.getAnchorView();
        anchorView.getLocationOnScreen(anchor);
        int left = anchor[0] - origin[0];
        int top = anchor[1] - origin[1];
        int margin = tooltip.getMargin();
        int x = left + (anchorView.getWidth() - w) / 2;
        int y = top + (anchorView.getHeight() - h) / 2;
        switch (Gravity.getAbsoluteGravity(tooltip.getGravity(), getLayoutDirection())) {
            case Gravity.LEFT:
                x = left - w - margin;
                break;
            case Gravity.RIGHT:
                x = left + anchorView.getWidth() + margin;
                break;
            case Gravity.TOP:
                y = top - h - margin;
                break;
            case Gravity.BOTTOM:
                y = top + anchorView.getHeight() + margin;
                break;
        }
        content.setX(Math.max(0, x));
        content.setY(Math.max(0, y));
    }

    public boolean hasToolTips() {
        return !tooltips.isEmpty();
    }

    /**
     * Removes every tooltip and tells the listener.
     */
    public void dismiss(boolean animated) {
        if (tooltips.isEmpty())
            return;
        for (TooltipBubble tooltip : tooltips)
            removeView(tooltip.getContentView());
        tooltips.clear();
        setBackgroundColor(Color.TRANSPARENT);
        if (dismissedListener != null)
            dismissedListener.onToolTipDismissed();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (TooltipBubble tooltip : tooltips) {
                if (tooltip.isDismissOnTouch()) {
                    dismiss(true);
                    break;
                }
            }
        }
        return false;
    }
}
