/*
 * Deselects the Button that opened a popover once that popover has fully dismissed; the other
 * popover callbacks take no action.
 */
package com.welvilin.stopmotionstudio.painter;

import popover.PopoverHelper;

import android.widget.Button;

class ActionPopoverDelegate implements PopoverHelper.PopoverDelegate {
    final PainterActivity activity;
    final Button button;

    ActionPopoverDelegate(PainterActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }


    @Override
    public void popoverWillShow(PopoverHelper popoverView) {
    }

    @Override
    public void popoverDidDismiss(PopoverHelper popoverView) {
        // Runs on did-dismiss rather than will-dismiss, so the button stays selected until the
        // popover is gone.
        this.button.setSelected(false);
    }

    @Override
    public void popoverWillDismiss(PopoverHelper popoverView) {

    }

    @Override
    public void popoverDidShow(PopoverHelper popoverView) {

    }
}
