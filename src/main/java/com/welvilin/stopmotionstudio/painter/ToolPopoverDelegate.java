/*
 * Mirrors ActionPopoverDelegate for an ImageButton: the button is deselected once its popover has
 * fully dismissed, and the other callbacks take no action.
 */
package com.welvilin.stopmotionstudio.painter;

import popover.PopoverHelper;

import android.widget.ImageButton;

/**
 * Delegate action.
 *
 */
class ToolPopoverDelegate implements PopoverHelper.PopoverDelegate {
    final PainterActivity activity;
    /**
     * Button that gets deselected on dismissal; set once in the constructor and never replaced.
     */
    final ImageButton button;

    ToolPopoverDelegate(PainterActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void popoverWillShow(PopoverHelper popoverView) {

    }

    @Override
    public void popoverDidDismiss(PopoverHelper popoverView) {
        this.button.setSelected(false);
    }

    @Override
    public void popoverWillDismiss(PopoverHelper popoverView) {

    }

    @Override
    public void popoverDidShow(PopoverHelper popoverView) {

    }
}
