/*
 * Receives taps on cells. Only onItemClick must be implemented; the other gestures default to
 * doing nothing.
 */
package recycler;

import android.view.View;

/**
 * Escucha de toques sobre las celdas de un RecyclerView.
 */
public interface ItemClickListener {

	void onItemClick(View view, int position);

	default void onItemLongClick(View view, int position) {
	}

	default void onItemPress(View view, int position) {
	}

	default void onItemDoubleTap(View view, int position) {
	}
}
