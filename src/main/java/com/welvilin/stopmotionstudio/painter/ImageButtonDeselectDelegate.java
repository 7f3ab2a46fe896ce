/*
 * Popover delegate that clears the selected state of the ImageButton it was built with once the
 * popover has dismissed; the other three callbacks do nothing. PainterActivity attaches it to the
 * add-layer popover.
 */
package com.welvilin.stopmotionstudio.painter;

import popover.PopoverView;

import android.widget.ImageButton;

class ImageButtonDeselectDelegate implements PopoverView.PopoverDelegate {
	final PainterActivity activity;
	final ImageButton button;
	
	ImageButtonDeselectDelegate(PainterActivity activity, ImageButton button) {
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
