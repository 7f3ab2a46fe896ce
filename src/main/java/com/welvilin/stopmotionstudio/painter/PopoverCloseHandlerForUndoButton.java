/*
 * Acts as the popover delegate for the undo/redo menu. Only onDismiss does anything: it clears the
 * selected state that showUndoRedoMenu set on the undo button, and the other callbacks are empty.
 */
package com.welvilin.stopmotionstudio.painter;

import android.widget.Button;

import v3.Popover;

/**
 * Popover delegate that deselects the undo button when the popover is dismissed.
 */
class PopoverCloseHandlerForUndoButton implements Popover.Delegate{

    private final Button button;
	private final CAPainterActivity activity;

	PopoverCloseHandlerForUndoButton(
			CAPainterActivity activity,
			Button button) {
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
