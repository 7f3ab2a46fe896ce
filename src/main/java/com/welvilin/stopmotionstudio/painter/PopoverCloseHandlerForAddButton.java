/*
 * Acts as the popover delegate for the add-layer menu. Only onDismiss does anything: it clears the
 * selected state that showAddLayerMenu set on the add button when opening, and the other callbacks
 * are empty.
 */
package com.welvilin.stopmotionstudio.painter;

import android.widget.ImageButton;

import v3.Popover;

/**
 * Popover delegate that deselects the add button when the popover is dismissed.
 */
class PopoverCloseHandlerForAddButton implements Popover.Delegate{

    private final ImageButton button;
	private final CAPainterActivity activity;

	PopoverCloseHandlerForAddButton(
			CAPainterActivity activity,
			ImageButton button) {
		super();
		this.activity = activity;
		this.button = button;
	}

	@Override
	public void onShow(Popover popover) {
	}

	@Override
	public void onWillShow(Popover popover) {
	}

	@Override
	public void onWillDismiss(Popover popover) {
	}

	@Override
	public void onDismiss(Popover popover) {
			this.button.setSelected(false);
	}

}
