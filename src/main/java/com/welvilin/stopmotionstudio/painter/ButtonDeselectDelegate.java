/*
 * Popover delegate that clears the selected state of the Button it was built with once the popover
 * has dismissed; the other three callbacks do nothing. PainterActivity attaches it to the undo and
 * redo popover.
 */
package com.welvilin.stopmotionstudio.painter;

import popover.PopoverView;

import android.widget.Button;

class ButtonDeselectDelegate implements PopoverView.PopoverDelegate {
	final PainterActivity activity;
	final Button button;
	
	ButtonDeselectDelegate(final PainterActivity activity, final Button button) {
		super();
		this.activity = activity;
		this.button = button;
	}
	
	@Override
	public void popoverViewDidDismiss(PopoverView popoverView) {
		button.setSelected(false);
	}

	@Override
	public void popoverViewWillDismiss(PopoverView popoverView) {
	}

	@Override
	public void popoverViewDidShow(PopoverView popoverView) {
	}

	@Override
	public void popoverViewWillShow(PopoverView popoverView) {
	}
}
