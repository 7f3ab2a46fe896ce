/*
 * Binds slider items to carusel_slider_item cells and forwards taps to the ItemClickListener given
 * to setItemClickListener. Each view holder reports its row's click with the adapter position.
 * bindItem shows the item's title and flags the first cell as disabled on the left and the last as
 * disabled on the right.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;

import recycler.ClickableAdapter;
import recycler.ItemClickListener;

import java.util.List;

/**
 * Adaptador de los elementos de la vista.
 */
public class SliderAdapter extends RecyclerView.Adapter implements ClickableAdapter {

	public class SliderViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		CASliderCaruselCell cell;
		TextView titleText;

		SliderViewHolder(View itemView) {
			super(itemView);

			titleText = (TextView) itemView.findViewById(R.id.sliderCellTitleView);
			cell = (CASliderCaruselCell) itemView
					.findViewById(R.id.sliderCaruselCell);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Taps are dropped until a listener is set, and getAdapterPosition can return -1 for a
			// row being removed, so the listener must range-check the position.
			if (clickListener != null)
				clickListener.onItemClick(view, getAdapterPosition());
		}
	}

	private LayoutInflater inflater;
	private ItemClickListener clickListener;
	/**
	 * Held by reference, so items the owner adds are seen here once it notifies the adapter.
	 */
	private List items;

	SliderAdapter(Context context, List data) {
		this.inflater = LayoutInflater.from(context);
		this.items = data;
	}

	@Override
	public void setItemClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public SliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.carusel_slider_item, parent,
				false);
		SliderViewHolder holder = new SliderViewHolder(view);
		return holder;
	}

	public void bindItem(SliderViewHolder holder, int position) {
		// Every item must be a Face3DLayer, or this cast throws ClassCastException.
		Face3DLayer item = (Face3DLayer) items.get(position);

		// Agrega el titulo.
		holder.titleText.setText(item.getTitle());
		// With 3 items, position 0 gets leftDisabled, position 2 gets rightDisabled and position 1
		// neither; a single item gets both.
		holder.cell.leftDisabled = position == 0;
		holder.cell.rightDisabled = position == items.size() - 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		bindItem((SliderViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
