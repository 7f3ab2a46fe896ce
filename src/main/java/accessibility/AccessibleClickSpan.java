package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Span that, when clicked, passes actionId to the target along with a bundle holding spanId under
 * "ACCESSIBILITY_CLICKABLE_SPAN_ID", so the listener can tell which span fired.
 */
public final class AccessibleClickSpan extends ClickableSpan {

    /**
     * ID of span in array of spans to manage click events
     */
    private final int spanId;

    /**
     * Listener to forward actions taken on spans to
     */
    private final AccessibilityNodeInfoCompat target;

    /**
     * Action to forward upon being clicked
     */
    private final int actionId;

    /**
     * Create a new span that forwards its click to the target when clicked
     *
     * @param spanId Id of span in passed array of spans
     */
    public AccessibleClickSpan(int spanId, AccessibilityNodeInfoCompat target, int actionId) {
        super();
        this.spanId = spanId;
        this.target = target;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        target.performAction(actionId, args);
    }

}
