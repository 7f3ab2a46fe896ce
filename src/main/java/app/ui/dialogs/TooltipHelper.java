/*
 * Shows text bubbles anchored to views inside a ToolTipLayout and reports their dismissal. Each
 * show call narrows to showTooltipWithAction, which builds a padded, centred white-text label,
 * wraps it in a TooltipBubble with the given gravity, colour and margin, and adds it to the
 * layout. Hiding, isShowing and the dismiss callback all go through the same layout, whose dismiss
 * event is forwarded to whatever listener is set at that moment.
 */
package app.ui.dialogs;

import app.core.DeviceInfo;

import tooltip.TooltipBubble;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ryanharter.android.tooltips.ToolTipLayout;
import com.welvilin.stopmotionstudio.R;

/**
 * Tutorial helper.
 */
public class TooltipHelper {

    // The context of your Activity
    Context context;

    // The tooltip layout
    ToolTipLayout tooltipLayout;

    // Margin
    int margin = 10;

    // Padding
    int padding = 8;

    // Dismiss listener
    protected TooltipDismissListener dismissListener;

    /**
     * Tooltip dismiss listener.
     */
    public interface TooltipDismissListener {
        /**
         * Invoked when tooltipp is dismissed.
         */
        void onTooltipDismissed();
    }

    /**
     * Constructor for Tooltip helper.
     *
     * @param ctx   The context of your Activity
     * @param layout The ToolTipLayout Object
     */
    public TooltipHelper(Context ctx, ToolTipLayout layout) {
        // The layout must be non-null, since it is configured right below.
        this.context = ctx;
        this.tooltipLayout = layout;

        // Do not dim the screen while showing tooltips.
        tooltipLayout.setDimWhenShowingToolTips(false);

        // Forward tooltip dismissal to the dismiss listener.
        tooltipLayout.setToolTipDismissedListener(new ToolTipLayout.ToolTipDismissedListener() {

            @Override
            public void onToolTipDismissed() {
                // Reads the field when the event fires, so a listener set after construction still
                // receives it; with none set the event is dropped.
                if (dismissListener != null) {
                    dismissListener.onTooltipDismissed();
                }
            }
        });

        // Both become 8 dp converted to pixels, replacing the raw defaults of 10 and 8.
        margin = DeviceInfo.dpToPx(8);
        padding = DeviceInfo.dpToPx(8);
    }

    private View createTooltipLabel(String text, int textColor, int backgroundColor) {

        TextView textView = new TextView(this.context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(this.padding, this.padding, this.padding, this.padding);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
        return textView;
    }

    /**
     * Dimisses all currently showing tooltips.
     */
    public void hideTooltips() {
        // dismiss and the alias names below all funnel into this single layout call.
        tooltipLayout.dismiss(true);
    }

    public void dismiss() {
        hideTooltips();
    }

    public boolean isShowing() {
        return tooltipLayout.hasToolTips();
    }

    /**
     * Should the tooltip be dismissed on touch?
     *
     * @return true if should be dismissed on touch.
     */
    public boolean shouldDismissOnTouch() {
        // Always false, independent of the touch dismissal each bubble is given in
        // showTooltipWithAction.
        return false;
    }

    /**
     * Set tooltip dismiss listener.
     *
     * @param listener The listener
     */
    public void setDismissListener(TooltipDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Alias of setDismissListener; only one listener is kept, so a later call replaces the earlier
     * one.
     */
    public void setOnDismissListener(TooltipDismissListener listener) {
        setDismissListener(listener);
    }

    /**
     * Alias of showTooltip, using the default tooltip_background colour.
     */
    public void addTooltip(final View forView, final String withMessage, final int atPosition) {
        showTooltip(forView, withMessage, atPosition);
    }

    public void showTooltip(final View forView,
                            final String withMessage,
                            final int atPosition) {
        // The colour comes from R.color.tooltip_background; the label text stays white in every
        // path.
        this.showTooltipColored(forView, withMessage, atPosition,
                this.context.getResources().getColor(R.color.tooltip_background));
    }

    public void showTooltipColored(final View forView,
                                   final String withMessage,
                                   final int atPosition,
                                   final int backgroundColor) {
        this.showTooltipWithAction(forView, withMessage, atPosition, backgroundColor,
                null);
    }

    public void showTooltipWithAction(final View forView,
                                   final String withMessage,
                                   final int atPosition,
                                   final int backgroundColor,
                                   final View.OnClickListener listener) {
        // Text colour is fixed to white; only the background follows the argument, and the bubble
        // gets the same colour so label and bubble match.
        final View tooltipView = createTooltipLabel(
                withMessage, Color.WHITE,
                backgroundColor);

        tooltipView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        // Create the tooltip.
        TooltipBubble ct = new TooltipBubble.Builder(this.context)
                .anchorView(forView)
                .color(backgroundColor)
                .gravity(atPosition)
                .margin(this.margin)
                .contentView(tooltipView)
                .build();

        // Bubbles close on touch of themselves or their anchor; a click listener, when given, is
        // set on the label view only.
        ct.setDismissOnTouch(true);
        ct.setDismissOnAnchorTouch(true);

        // On click listener.
        if (listener != null) {
            tooltipView.setOnClickListener(listener);
        }

        // Display to layout.
        tooltipLayout.addTooltip(ct);
    }
}
