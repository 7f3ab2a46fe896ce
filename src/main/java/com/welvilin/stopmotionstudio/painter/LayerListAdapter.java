/*
 * Turns the layer list into grid cells. Each cell is a square image of the layer's thumbnail,
 * framed by a white background when the layer is enabled and faded when it is hidden. The adapter
 * holds the caller's own list, so moveItem reorders that list in place and the caller sees the new
 * order.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Cells of the layer grid in container order (index 0 = bottom layer). The active layer is the
 * only enabled one and gets a frame; hidden layers are dimmed.
 */
public class LayerListAdapter extends BaseAdapter {

	private final Context context;
	private final List<PainterLayer> layers;

	public LayerListAdapter(Context context, List<PainterLayer> layers) {
		this.context = context;
		this.layers = layers;
	}

	public List<PainterLayer> getItems() {
		return this.layers;
	}

	/**
	 * Removes the item, then inserts it at the new index: moving 0 to 2 in [A, B, C] gives [B, C,
	 * A].
	 */
	public void moveItem(int from, int to) {
		PainterLayer layer = this.layers.remove(from);
		this.layers.add(to, layer);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.layers.size();
	}

	@Override
	public PainterLayer getItem(int position) {
		return this.layers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it moves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(this.context);
		// The cell is 64 density-independent pixels, which is 128 pixels on a density-2 screen.
		int size = (int) (64 * this.context.getResources().getDisplayMetrics().density);
		cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
		cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
		PainterLayer layer = this.layers.get(position);
		cell.setImageBitmap(layer.getThumbnail());
		// The 4-pixel padding lets the white background show as a frame round the thumbnail.
		cell.setPadding(4, 4, 4, 4);
		cell.setBackgroundColor(layer.isEnabled() ? Color.WHITE : Color.TRANSPARENT);
		// Any state other than VISIBLE, including the INVISIBLE that applyState sets, is drawn at
		// 40 % opacity.
		cell.setAlpha(layer.getVisibility() == View.VISIBLE ? 1.0f : 0.4f);
		return cell;
	}
}
