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
		outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
	}
}
