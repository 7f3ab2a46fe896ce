/*
 * Pads every cell by fixed amounts on each side. In a list that scrolls only horizontally, it also
 * adds half the list's width before the first cell and after the last.
 */
package recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Espacio horizontal y vertical alrededor de cada celda.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int horizontalSpacing;
	private final int verticalSpacing;

	public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Each cell is padded on both sides, so neighbouring cells end up twice the spacing apart,
		// e.g. 8 gives 16.
		outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
		// In a horizontal carousel half the width goes before the first cell and after the last, so
		// both can reach the centre (CACaruselView.jumpToOffset places cell 0 at -width/2).
		RecyclerView.LayoutManager manager = parent.getLayoutManager();
		if (manager != null && manager.canScrollHorizontally() && !manager.canScrollVertically()) {
			int position = parent.getChildAdapterPosition(view);
			// A single cell is both first and last and gets both halves, e.g. 500 on each side in
			// a list 1000 wide.
			if (position == 0) outRect.left += manager.getWidth() / 2;
			if (position == state.getItemCount() - 1) outRect.right += manager.getWidth() / 2;
		}
	}
}
