/*
 * Overlay that covers a ViewGroup and holds a bubble with custom content placed beside an anchor
 * rect. Showing picks a side from the allowed arrow bits, clamps the bubble inside the group, adds
 * this view over the whole group and optionally fades it in; dismissing fades it out and removes
 * it, at most once per instance. Touches outside the bubble reach this view and dismiss it, while
 * the clickable bubble keeps its own touches. The delegate hears will and did events for show and
 * dismiss.
 */
package popover;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;

/**
 * Bubble shown next to an anchor rect inside a ViewGroup. Touching outside the bubble dismisses it.
 * Arrow directions are a bit mask: Up = 1 (bubble below the anchor), Down = 2 (above), Left = 4
 * (to the right), Right = 8 (to the left), Any = 15.
 */
public class PopoverView extends RelativeLayout {

    public static final int ARROW_UP = 1;
    public static final int ARROW_DOWN = 2;
    public static final int ARROW_LEFT = 4;
    public static final int ARROW_RIGHT = 8;

    /**
     * Show and dismiss events. The names used by the different callers all reach the first four.
     */
    public interface PopoverDelegate {
        /**
         * Each event walks a chain of defaults, e.g. popoverWillShow, onPopoverWillShow,
         * willPresent, popoverViewWillShow, so overriding any link receives it, but overriding an
         * earlier link cuts off the later ones unless it calls them.
         */
        default void popoverWillShow(PopoverView view) { onPopoverWillShow(view); }
        default void popoverDidShow(PopoverView view) { onPopoverShown(view); }
        default void popoverWillDismiss(PopoverView view) { onPopoverWillDismiss(view); }
        default void popoverDidDismiss(PopoverView view) { onPopoverDismissed(view); }

        default void onPopoverWillShow(PopoverView view) { willPresent(view); }
        default void onPopoverShown(PopoverView view) { onPopoverDidShow(view); }
        default void onPopoverDidShow(PopoverView view) { didPresent(view); }
        default void onPopoverWillDismiss(PopoverView view) { willDismiss(view); }
        default void onPopoverDismissed(PopoverView view) { didDismiss(view); }

        default void willPresent(PopoverView view) { popoverViewWillShow(view); }
        default void didPresent(PopoverView view) { popoverViewDidShow(view); }
        default void willDismiss(PopoverView view) { popoverViewWillDismiss(view); }
        default void didDismiss(PopoverView view) { popoverViewDidDismiss(view); }

        default void popoverViewWillShow(PopoverView view) { }
        default void popoverViewDidShow(PopoverView view) { }
        default void popoverViewWillDismiss(PopoverView view) { }
        default void popoverViewDidDismiss(PopoverView view) { }
    }

    /**
     * The bubble is clickable, so touches inside it stop there and never reach onTouchEvent below.
     */
    private final FrameLayout bubble;
    /**
     * Zero on an axis means wrap content on that axis, and that axis then counts as 0 when
     * choosing a side and clamping.
     */
    private Point contentSize = new Point(0, 0);
    private PopoverDelegate delegate;
    /**
     * Never reset here, so after one dismissal further dismissPopover calls do nothing.
     */
    private boolean dismissing;

    public PopoverView(Context context) {
        super(context);
        bubble = new FrameLayout(context);
        bubble.setBackgroundResource(R.drawable.popover_background);
        bubble.setClickable(true);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public PopoverView(Context context, int layoutId) {
        this(context);
        // Inflated with no root, so the layout root's own params are dropped and the content fills
        // the bubble.
        setPopoverContentView(inflate(context, layoutId, null));
    }

    /**
     * The view shown inside the bubble.
     */
    public void setPopoverContentView(View view) {
        // Replaces any earlier content, so the bubble always holds a single child.
        bubble.removeAllViews();
        bubble.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Point getContentSizeForViewInPopover() {
        return contentSize;
    }

    public void setContentSizeForViewInPopover(Point size) {
        this.contentSize = size;
    }

    public void setDelegate(PopoverDelegate delegate) {
        this.delegate = delegate;
    }

    // MARK: anchor rects

    /**
     * The view's rect in screen coordinates.
     */
    public static Rect getFrameForView(View view) {
        // Screen coordinates; showPopoverFromRectInViewGroup converts them back by subtracting the
        // group's screen origin.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * The following methods are aliases of getFrameForView.
     */
    public static Rect rectForView(View view) { return getFrameForView(view); }
    public static Rect rectOf(View view) { return getFrameForView(view); }
    public static Rect getViewRect(View view) { return getFrameForView(view); }
    public static Rect anchorFor(View view) { return getFrameForView(view); }
    public static Rect getAnchorRect(View view) { return getFrameForView(view); }

    // MARK: presentation

    /**
     * Adds the popover over the whole group and places the bubble beside the rect (screen
     * coordinates), on the first allowed side that has room.
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        // will-show fires before any measuring or adding.
        if (delegate != null)
            delegate.popoverWillShow(this);
        int[] origin = new int[2];
        group.getLocationOnScreen(origin);
        Rect anchor = new Rect(rect);
        // Screen to group coordinates, e.g. a rect at screen x 300 in a group starting at x 100
        // becomes 200.
        anchor.offset(-origin[0], -origin[1]);

        int width = contentSize.x > 0 ? contentSize.x : LayoutParams.WRAP_CONTENT;
        int height = contentSize.y > 0 ? contentSize.y : LayoutParams.WRAP_CONTENT;
        int w = Math.max(contentSize.x, 0);
        int h = Math.max(contentSize.y, 0);
        int groupWidth = group.getWidth();
        int groupHeight = group.getHeight();

        // Sides are tried in the order up, down, left, right. The first allowed side is kept as a
        // fallback, and the first allowed side with room wins. E.g. with DOWN|LEFT allowed, height
        // 300 and anchor top 200, DOWN lacks room, so LEFT is tried; if LEFT fails too, DOWN is
        // used anyway. With no bits set, direction stays 0 and the bubble is placed as for
        // ARROW_UP.
        int direction = 0;
        int[] order = {ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT};
        for (int d : order) {
            if ((arrowDirections & d) == 0)
                continue;
            if (direction == 0)
                direction = d;
            // Room means the bubble fits between the anchor edge and the group edge on that side;
            // with an unset size every allowed side fits, so the first allowed side wins.
            if ((d == ARROW_UP && anchor.bottom + h <= groupHeight) || (d == ARROW_DOWN && anchor.top - h >= 0)
                    || (d == ARROW_LEFT && anchor.right + w <= groupWidth) || (d == ARROW_RIGHT && anchor.left - w >= 0)) {
                direction = d;
                break;
            }
        }
        int x;
        int y;
        // Side placements centre the bubble vertically on the anchor; up and down placements
        // centre it horizontally.
        if (direction == ARROW_LEFT || direction == ARROW_RIGHT) {
            x = direction == ARROW_LEFT ? anchor.right : anchor.left - w;
            y = anchor.centerY() - h / 2;
        } else {
            x = anchor.centerX() - w / 2;
            y = direction == ARROW_DOWN ? anchor.top - h : anchor.bottom;
        }
        // E.g. w 250 centred on x 50 gives -75, which clamps to 0; if the bubble is wider than the
        // group, the upper bound is negative and max still yields 0.
        x = Math.max(0, Math.min(x, groupWidth - w));
        y = Math.max(0, Math.min(y, groupHeight - h));

        // This view fills the group, so margins from its origin put the bubble at the computed
        // group coordinates.
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        bubble.setLayoutParams(params);

        // A popover must be detached before it is shown again, because ViewGroup.addView rejects a
        // view that still has a parent.
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (animated) {
            setAlpha(0f);
            // With animation, did-show fires only after the 200 ms fade-in ends; without it,
            // did-show fires at once.
            animate().alpha(1f).setDuration(200).withEndAction(this::didShow).start();
        } else {
            didShow();
        }
    }

    private void didShow() {
        if (delegate != null)
            delegate.popoverDidShow(this);
    }

    /**
     * Aliases of showPopoverFromRectInViewGroup.
     */
    public void present(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        showPopoverFromRectInViewGroup(group, rect, arrowDirections, animated);
    }

    public void show(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        showPopoverFromRectInViewGroup(group, rect, arrowDirections, animated);
    }

    public void showFrom(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        showPopoverFromRectInViewGroup(group, rect, arrowDirections, animated);
    }

    public void showPopover(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        showPopoverFromRectInViewGroup(group, rect, arrowDirections, animated);
    }

    /**
     * Removes the popover from its group, fading it out when animated.
     */
    public void dismissPopover(boolean animated) {
        if (dismissing)
            return;
        dismissing = true;
        if (delegate != null)
            delegate.popoverWillDismiss(this);
        if (animated) {
            // Removal and did-dismiss wait for the 200 ms fade-out to end.
            animate().alpha(0f).setDuration(200).withEndAction(this::removeFromParent).start();
        } else {
            removeFromParent();
        }
    }

    private void removeFromParent() {
        // A view that was never added is skipped, but the delegate still hears did-dismiss.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        if (delegate != null)
            delegate.popoverDidDismiss(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach this view fell outside the bubble.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            dismissPopover(true);
        // Every touch that reaches the overlay is consumed, so views beneath it get none while it
        // is shown; only ACTION_DOWN dismisses.
        return true;
    }
}
