/*
 * GridView with long-press reordering. The long-press listener stores the pressed position and
 * dims that cell. While a position is stored, onTouchEvent consumes every event, and on release it
 * reports the move from the stored cell to the cell under the finger, then clears the drag.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Grid whose items can be reordered: a long press picks an item up, lifting the finger over
 * another cell drops it there and reports the move to the reordering listener.
 */
public class DragSortGridView extends GridView {

	public interface OnReorderingListener {
		void onReordering(int from, int to);
	}

	private OnReorderingListener reorderingListener;
	/**
	 * INVALID_POSITION means no item is picked up.
	 */
	private int dragPosition = AdapterView.INVALID_POSITION;

	public DragSortGridView(Context context) {
		this(context, null);
	}

	public DragSortGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnItemLongClickListener((parent, view, position, id) -> {
			this.dragPosition = position;
			view.setAlpha(0.5f);
			return true;
		});
	}

	public void setOnReorderingListener(OnReorderingListener listener) {
		this.reorderingListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While an item is picked up, every event is consumed, so the grid does not scroll or
		// click during the drag.
		if (this.dragPosition != AdapterView.INVALID_POSITION) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				int from = this.dragPosition;
				int to = this.pointToPosition((int) event.getX(), (int) event.getY());
				// The drag is cleared before the listener is called, so the next gesture starts
				// without a pick-up.
				this.dragPosition = AdapterView.INVALID_POSITION;
				// A cancel, a release outside any cell or a release on the same cell reports
				// nothing.
				if (action == MotionEvent.ACTION_UP && to != AdapterView.INVALID_POSITION && to != from && this.reorderingListener != null) {
					this.reorderingListener.onReordering(from, to);
				}
				// The item views are rebuilt and redrawn after every drop, including drops that
				// report nothing.
				this.invalidateViews();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
