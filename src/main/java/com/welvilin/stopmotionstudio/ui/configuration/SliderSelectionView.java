/*
 * Turns a numeric range into a horizontal carousel of step items and reads the chosen value back
 * from the scroll offset. rebuildItems makes one item per step from minValue to maxValue, hands
 * them to setSelectionItems and then positions the carousel at currentValue, so the range and step
 * must be set before it runs. While scrolling, onScrolled converts the fractional offset into
 * currentValue and tells the ValueChangeListener. When scrolling stops, the offset is snapped or
 * clamped to the item range.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import recycler.OffsetItemDecoration;

import app.core.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Clase que permite el selección de un elemento de tipo slider.
 */
public class SliderSelectionView extends SelectionView {

	/**
	 * Rango y paso del slider.
	 */
	public float minValue;
	public float maxValue;
	public float step;

	/**
	 * Actualizacion continua.
	 */
	public boolean continuousUpdate = true;
	/**
	 * onScrolled still derives values from the offset when this is true, even with
	 * continuousUpdate false; rebuildItems sets it whenever continuousUpdate is on.
	 */
	public boolean pendingUpdate = false;

	protected boolean isContinuousUpdate() {
		return this.continuousUpdate;
	}

	// Notifica el valor actual al listener.
	protected void notifyOffsetChanged(float offset) {
		if (this.selectionViewListener != null) {
			// Sends currentValue, which updateStepFromOffset assigns to the same number just
			// before calling.
			this.selectionViewListener.onOffsetChanged(this.currentValue);
		}
	}

	protected String formatValueTitle(float value) {
		return this.featureTitle;
	}

	// Tamaño de paso segun la magnitud del valor.
	protected float getStepSize(float value) {
		// For example, 2000 gives 100, 50 gives 1, and 5 gives 0.1 because the checks are strictly
		// greater-than.
		if (value > 5000)
			return 250;
		if (value > 1000)
			return 100;
		if (value > 100)
			return 5;
		if (value > 10)
			return 1;
		if (value > 5)
			return 0.5f;

		return 0.1f;
	}

	@Override
	protected RecyclerView.Adapter getAdapter() {
		RecyclerView.Adapter adapter = new SliderAdapter(getContext(),
				this.items);
		return adapter;
	}

	@Override
	protected RecyclerView.ItemDecoration getDecorator() {
		return new OffsetItemDecoration(0, 0);
	}

	/**
	 * Valor actual
	 */
	public float currentValue;

	public SliderSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		View v = this.findViewById(R.id.selectionView);
		v.setVisibility(View.VISIBLE);

		this.continuousUpdate = isContinuousUpdate();
		this.caruselView
				.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView,
							int newState) {
						super.onScrollStateChanged(recyclerView, newState);

						// Without continuous update, the idle carousel snaps to the selected item
						// so it rests on a whole step.
						if (newState == RecyclerView.SCROLL_STATE_IDLE
								&& !isContinuousUpdate()) {
							CACaruselView caruselView = (CACaruselView) recyclerView;
							caruselView.scrollToItem(
									caruselView.getSelectedItemPosition(), true);
						}

						if (newState == RecyclerView.SCROLL_STATE_IDLE
								&& isContinuousUpdate()) {
							CACaruselView caruselView = (CACaruselView) recyclerView;

							// With continuous update, an offset past either end is pulled back
							// without animation: below 0 to 0, above items.size() - 1 (for example
							// 10.3 with 11 items) to the last item.
							if (caruselView.getOffset() < 0)
								caruselView.scrollToOffset(0.0f, false);

							if (caruselView.getOffset() > items.size() - 1)
								caruselView
										.scrollToItem(items.size() - 1, false);
						}
					}

					@Override
					public void onScrolled(RecyclerView recyclerView,
							int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);

						if (!SliderSelectionView.this.continuousUpdate)
							if (!SliderSelectionView.this.pendingUpdate)
								return;

						SliderSelectionView.this.updateStepFromOffset();
					}

				});

		// Listener de item seleccionado.
		this.caruselView.setCaruselViewListener(new CACaruselView.CaruselViewListener() {
			@Override
			public void onSelectedItemChanged(final int position) {
				if (position >= 0 && items != null
						&& items.size() > position) {

					// Coloca el titulo.
					Face3DLayer item = (Face3DLayer) items.get(position);
					// While the carousel is still moving the item is only preselected; once idle
					// it goes through notifyItemSelected.
					String title = getItemTitle(item);
					titleView.setText(title);

					// Coloca los elementos en el modulo seleccionado.
					if (caruselView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
						onItemPreselected((Face3DLayer) items
								.get(position));
					else
						notifyItemSelected((Face3DLayer) items
								.get(position));
				}
			}

		});

		// Permite cargar la actualizacion continua.
		this.caruselView.setContinousUpdate(true);
	}

	/**
	 * Calcula el valor actual a partir del desplazamiento del carrusel.
	 */
	private void updateStepFromOffset() {
		float offset = this.caruselView.getOffset();
		DebugLog.log("offset:" + offset);
		if (offset < 0)
			return;

		// One item equals one step, so with minValue 0 and step 0.5 an offset of 3.4 gives 1.7; a
		// result outside minValue..maxValue leaves currentValue unchanged.
		float steps = offset;
		float newValue = steps * this.step + this.minValue;

		if (newValue < this.minValue)
			return;
		if (newValue > this.maxValue)
			return;

		DebugLog.logf(
				"Step: %f",
				steps * this.step + this.minValue);

		this.currentValue = newValue;
		this.notifyOffsetChanged(newValue);
	}

	@Override
	protected String getItemTitle(Face3DLayer item) {
		return this.featureTitle;
	}

	/**
	 * Configura el slider con los items a mostrar como modulo, cargando el
	 * titulo.
	 */
	public void rebuildItems() {
		if (this.continuousUpdate)
			this.pendingUpdate = true;

		if (this.pendingUpdate)
			this.caruselView.setContinousUpdate(true);

		List<Face3DLayer> newItems = new ArrayList<Face3DLayer>();
		if (this.step != 0) {

			// The cast truncates: min 0, max 10, step 0.5 gives 21 items; min 0, max 1, step 0.3
			// gives 3.33, so 4 items (0, 0.3, 0.6, 0.9). A step of 0 leaves the list empty.
			int count = (int) ((this.maxValue - this.minValue) / this.step) + 1;
			for (int i = 0; i < count; i++) {

				Face3DLayer item = new Face3DLayer((float) i);
				// Steps below 1 get two-decimal titles. Otherwise the step is cut to an int, so
				// step 2.5 with min 0 gives 6 for i = 3.
				if (this.step < 1) {
					float v = this.minValue + i * this.step;
					String title = String.format(Locale.US, "%.2f", v);
					item.setTitle(title);
					item.setValue(v);

				} else {
					int v = 0;
					v = (int) (this.minValue + i * (int) this.step);
					String title = String.format(Locale.US, "%d", v);
					item.setTitle(title);
					item.setValue(v);
				}

				newItems.add(item);
			}
		}
		this.setSelectionItems(newItems);
		this.setCurrentValue(currentValue, false);

		this.titleView.setText(this.featureTitle);
	}

	/**
	 * Coloca el valor actual de la seleccion.
	 * 
	 * @param value
	 *            valor a colocar.
	 * @param animated
	 *            inicia las animaciones
	 */
	public void setCurrentValue(float value, boolean animated) {
		this.currentValue = value;
		// This reverses updateStepFromOffset: value 1.7 with min 0 and step 0.5 gives offset 3.4.
		// The scroll is posted so it runs after the adapter set by rebuildItems is laid out.
		final float position = (value - this.minValue)
				/ this.step;
		this.caruselView.post(new Runnable() {
			@Override
			public void run() {
				SliderSelectionView.this.caruselView.scrollToOffset(
						position, false);
				SliderSelectionView.this.titleView
						.setText(SliderSelectionView.this
								.formatValueTitle(value));
			}
		});
	}
}
