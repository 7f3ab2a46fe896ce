package com.welvilin.stopmotionstudio.ui.configuration;

import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.LocalBroadcaster;
import app.core.SizeD;

import recycler.ClickableAdapter;
import recycler.ItemClickListener;

import app.store.StoreManager;
import app.store.StoreView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import java.util.List;
import java.util.Locale;

/**
 * Clase que permite el selección de un elemento.
 */
public abstract class SelectionView extends LinearLayout {

	public interface SelectionItemChangeListener {
		void onItemSelected(SelectionItem item);
	}

	public interface ValueChangeListener {
		void onValueChanged(float valor);
	}
	
	public interface SelectionLongClickListener {
		void onItemLongClicked(SelectionItem item);
	}	

	public class ItemAdapter extends RecyclerView.Adapter implements ClickableAdapter {

		public class ItemViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

			ImageView imageView;
			ImageView itemBackgroundImage;

			TextView detailText;
			TextView titleText;

			ItemViewHolder(View itemView) {
				super(itemView);

				imageView = (ImageView) itemView
						.findViewById(R.id.cellImageView);
				if (getItemWidth() != 0) {
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.width = getItemWidth();
					imageView.setLayoutParams(params);
				}
				imageView.setBackgroundColor(backgroundItemColor);

				itemBackgroundImage = (ImageView) itemView
						.findViewById(R.id.itemBackgroundImageView);
				itemBackgroundImage.setImageBitmap(backgroundItemImage);

				detailText = (TextView) itemView
						.findViewById(R.id.cellTextView);
				titleText = (TextView) itemView
						.findViewById(R.id.cellTitleView);
				badgeView = itemView.findViewById(R.id.badgeView);
				selectionFrame = itemView.findViewById(R.id.selectionFrame);

				itemView.setOnClickListener(this);
				// Long-click and touch handlers are attached only if a long-click listener was set
				// before this holder was created. Holders already built are unaffected.
				if (selectionViewLongClickListener != null) {
					itemView.setOnLongClickListener(this);
					itemView.setOnTouchListener(this);
				}

				// The selection frame is 10% larger than the cell so it surrounds it. A 300x240 px
				// item gives a 330x264 px frame.
				selectionFrame.getLayoutParams().width = (int) (getItemWidth() * 1.1);
				selectionFrame.getLayoutParams().height = (int) (getItemHeight() * 1.1);

				View v = itemView.findViewById(R.id.cellImageContainer);
				v.getLayoutParams().width = getItemWidth();
				// The image container gets a 16:9 box derived from the width alone. A 300 px item
				// gives (int)(300 * 9 / 16f) = 168 px tall.
				v.getLayoutParams().height = (int) (getItemWidth() * 9 / 16f);
			}

			View selectionFrame;
			View badgeView;

			@Override
			public void onClick(View view) {
				if (clickListener != null)
					clickListener.onItemClick(view, getAdapterPosition());
			}

			@Override
			public boolean onLongClick(View v) {
				if (clickListener != null) {
					clickListener.onItemLongClick(v, getAdapterPosition());
					return true;
				} else
					return false;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					DebugLog.logDebug("CASelectionView - Start long tap animation.");
					// The cell grows to 105% over 500 ms while pressed and is reset to 1 on up or
					// cancel.
					v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(500);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					DebugLog.logDebug("CASelectionView - Stop long tap animation.");
					v.animate().cancel();
					v.setScaleX(1);
					v.setScaleY(1);
					break;
				}
				// Returning false leaves the event to the click and long-click handlers. This
				// handler only drives the scale animation.
				return false;
			}
		}

		private LayoutInflater inflater;
		private ItemClickListener clickListener;
		private List items;
		private String featureId;

		ItemAdapter(Context context, List data, String featureId) {
			this.inflater = LayoutInflater.from(context);
			this.items = data;
			this.featureId = featureId;
		}

		@Override
		public void setItemClickListener(ItemClickListener clickListener) {
			this.clickListener = clickListener;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.carusel_item, parent, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			return holder;
		}

		public void bindItem(ItemViewHolder holder, int position) {
			SelectionItem item = (SelectionItem) items.get(position);
			bindItemImage(item, holder.imageView);

			// Image and both texts are cleared because holders are recycled. Otherwise a cell
			// would keep the previous item's content when none of the branches below apply.
			holder.imageView.setImageBitmap(null);
			holder.detailText.setText(null);
			holder.titleText.setText(null);

			// Obtiene la imagen del elemento y la coloca.
			// Empieza preguntando por imagenes dinamicas, luego por la imagen
			// del item, luego por miniaturas, luego por recursos y por ultimo
			// por texto.
			Bitmap image = getItemBitmap(item);
			if (image != null)
				holder.imageView.setImageBitmap(image);
			else if (item.getBitmap() != null)
				holder.imageView.setImageBitmap(item.getBitmap());
			else if (item.getImagePath() != null) {
				// Thumbnails are requested at the cell size in pixels. The cache is checked first,
				// and a thumbnail is created only on a miss.
				SizeD imageSize = new SizeD(getItemWidth(), getItemHeight());
				image = FileManager.getInstance().getCachedThumbnail(
						item.getImagePath(), imageSize);
				if (image == null)
					image = FileManager.getInstance().createThumbnail(
							item.getImagePath(), imageSize);
				holder.imageView.setImageBitmap(image);
			} else if (item.getImageResource() != 0) {
				holder.imageView.setImageResource(item.getImageResource());
				// Resource images are centered without scaling.
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
			} else if (item.getText() != null) {
				holder.detailText.setText(item.getText());
			}

			// Agrega un indicador de que es una funcionalidad de pago.
			String feature = getItemFeature(item);
			// The badge shows only for items with a feature ID while the feature pack is not
			// purchased. The purchase broadcast rebinds all cells, so badges disappear after
			// buying.
			if (feature != null
					&& !StoreManager.getInstance().isFeaturePackPurchased()) {
				holder.badgeView.setVisibility(View.VISIBLE);
			} else {
				holder.badgeView.setVisibility(View.INVISIBLE);
			}

			// Agrega el titulo.
			holder.titleText.setText(showsTitles() ? getItemSubtitle(item) : "");

			// Muestra el marco del seleccionado.
			holder.selectionFrame
					.setVisibility(item == getSelectedItem() ? View.VISIBLE
							: View.INVISIBLE);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			bindItem((ItemViewHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	protected void bindItemImage(SelectionItem item, ImageView imageView) {
	}

	protected RecyclerView.ItemDecoration getDecorator() {
		return null;
	}

	protected Boolean isCaruselMode() {
		return true;
	}

	/**
	 * Imagen de fondo del item
	 */
	protected Bitmap backgroundItemImage;

	/**
	 * Color de fondo de la imagen.
	 */
	protected int backgroundItemColor = 0;

	/**
	 * Carusel
	 */
	protected CACaruselView caruselView;

	/**
	 * Titulo
	 */
	public String title;
	protected TextView titleView;

	/**
	 * Items
	 */
	protected List items;

	private int selectedIndex;

	/**
	 * Evento de cambio de item.
	 */
	protected SelectionItemChangeListener selectionItemChangeListener;
	protected ValueChangeListener selectionViewListener;
	protected SelectionLongClickListener selectionViewLongClickListener;

	public SelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Cargamos la vista.
		LayoutInflater.from(context).inflate(R.layout.carusel_view, this);

		// obtenemos las referencias a los controles.
		this.caruselView = (CACaruselView) this.findViewById(R.id.caruselView);
		this.titleView = (TextView) this.findViewById(R.id.titleView);
	}

	/**
	 * Agrega un nuevo item a la lista de items cargados.
	 * 
	 * @param item
	 *            elemento que se agregara al listado.
	 */
	public void addItem(SelectionItem item) {
		this.items.add(item);

		RecyclerView.Adapter adapter = this.caruselView.getAdapter();
		if (adapter != null)
			adapter.notifyItemInserted(this.items.indexOf(item));
	}

	/**
	 * Remover un elemento de la lista.
	 * 
	 * @param item
	 *            elemento que se removera.
	 */
	public void removeItem(final SelectionItem item) {
		// The index is taken before removal because indexOf would no longer find the item
		// afterwards.
		int index = this.items.indexOf(item);
		this.items.remove(item);

		RecyclerView.Adapter adapter = caruselView.getAdapter();
		if (adapter != null)
			adapter.notifyItemRemoved(index);
	}

	/**
	 * Limpia la seleccion del elemento.
	 */
	public void clearSelection() {
		// A negative index makes getSelectedItem return null. The adapter is not notified, so
		// visible frames stay until cells are rebound.
		this.selectedIndex = -1;
	}

	/**
	 * Notifica del cambio de un item en el listado.
	 * 
	 * @param item
	 *            item cambiado.
	 */
	public void notifyItemChanged(SelectionItem item) {
		int index = this.items.indexOf(item);
		RecyclerView.Adapter adapter = this.caruselView.getAdapter();
		if (adapter != null)
			adapter.notifyItemChanged(index);
	}

	/**
	 * Vuelve a pintar todas las celdas.
	 */
	public void refresh() {
		RecyclerView.Adapter adapter = this.caruselView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Identificador de la funcionalidad.
	 * 
	 * @return identificadores de las funcionalidades de la app.
	 */
	protected String getFeatureID() {
		return null;
	}

	/**
	 * Devuelve el identificador de la feature del item.
	 * 
	 * @param item
	 *            item al que se le obtendra la funcionalidad.
	 * 
	 * @return identificador de la funcionalidad.
	 */
	protected String getItemFeature(SelectionItem item) {
		// The first two items are never marked as paid. Every later item takes getFeatureID, which
		// is null unless a subclass overrides it.
		if (this.items.indexOf(item) == 0 || this.items.indexOf(item) == 1)
			return null;

		return getFeatureID();
	}

	/**
	 * Obtiene la imagen del item; por defecto devuelve null y la imagen se
	 * obtiene de los datos del propio item.
	 * 
	 * @param item
	 *            item del que se requiere su imagen.
	 * 
	 * @return Si hay imagen dinamica la retorna caso contrario retorna null.
	 */
	public Bitmap getItemBitmap(SelectionItem item) {
		return createItemBitmap(item);
	}

	public Bitmap createItemBitmap(SelectionItem item) {
		return createThumbnail(item);
	}

	public Bitmap createThumbnail(SelectionItem item) {
		return null;
	}

	/**
	 * Encuentra un indice de un identificador dado.
	 * 
	 * @param identifier
	 *            Identificador del item.
	 * 
	 * @return Indice del item que se selecciona en dicho identificador.
	 */
	protected int findItemIndex(final Object identifier) {

		// Numeric identifiers are compared as floats, so an Integer 3 matches a Float 3.0. Other
		// identifiers use equals. Returns -1 when nothing matches.
		for (SelectionItem object : (List<SelectionItem>) this.items) {
			if (object.getIdentifier() instanceof Number) {
				if (((Number) identifier).floatValue() == ((Number) object
						.getIdentifier()).floatValue())
					return this.items.indexOf(object);
			}
			if (object.getIdentifier().equals(identifier))
				return this.items.indexOf(object);
		}

		DebugLog.logDebug(String.format("Identifier not found. %s ", identifier));
		return -1;
	}

	/**
	 * Get the title of an item.
	 */
	protected String getItemTitle(SelectionItem item) {
		return formatItemLabel(item);
	}

	protected String formatItemLabel(SelectionItem item) {
		return getItemLabel(item);
	}

	protected String getItemLabel(SelectionItem item) {
		return item.getTitle();
	}

	/**
	 * Texto bajo la imagen de la celda.
	 */
	protected String getItemSubtitle(SelectionItem item) {
		return item.getTitle();
	}

	/**
	 * Muestra los textos bajo las celdas.
	 */
	protected Boolean showsTitles() {
		return true;
	}

	/**
	 * Notifica del cambio del elemento seleccionado.
	 * 
	 * @param item
	 *            Item que se selecciona.
	 */
	protected void notifyItemSelected(SelectionItem item) {
		onItemSelected(item);
		if (this.selectionItemChangeListener != null)
			this.selectionItemChangeListener.onItemSelected(item);
	}
	
	// Se invoca al seleccionar un item, antes de avisar al listener.
	protected void onItemSelected(SelectionItem item) {
	}

	// Se invoca cuando un item queda preseleccionado durante el desplazamiento.
	protected void onItemPreselected(SelectionItem item) {
	}

	/**
	 * Construye el adaptador para renderizar las celdas.
	 * <p>
	 * Las subclases pueden sobreescribir este método y proporcionar un adaptador diferente.
	 */
	protected RecyclerView.Adapter getAdapter() {
		RecyclerView.Adapter adapter = new ItemAdapter(getContext(),
				this.items, getFeatureID());
		return adapter;
	}

	/**
	 * Retorna el tamaño de la celda a renderizar. Por defecto es de 100x80
	 */
	protected int getItemWidth() {
		return DeviceInfo.dpToPx(100);
	}

	protected int getItemHeight() {
		return DeviceInfo.dpToPx(80);
	}

	/**
	 * Retorna el item seleccionado.
	 */
	protected SelectionItem getSelectedItem() {
		// The bounds check keeps a stale selectedIndex from throwing after the list shrinks or is
		// replaced.
		if (selectedIndex >= 0 && this.items.size() > selectedIndex)
			return (SelectionItem) this.items.get(this.selectedIndex);
		return null;
	}

	/**
	 * Cuando la vista se carga en la interfaz se procede a registrar la
	 * escucha en las notificaciones de compras.
	 */
	@Override
	protected void onAttachedToWindow() {
		// Registered on every attach and removed on detach, keyed by this view. A purchase while
		// the view is shown rebinds every cell.
		LocalBroadcaster
				.addObserver(this, getContext(),
						"NotificationItemPurchased",
						new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								RecyclerView.Adapter adapter = caruselView
										.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						});
		super.onAttachedToWindow();
		
		
		// Applied on attach so that a title set after construction is shown.
		if (this.title != null)
			this.titleView.setText(this.title);
	}

	/**
	 * Al quitar la vista se eliminan las notificaciones registradas.
	 */
	@Override
	protected void onDetachedFromWindow() {
		LocalBroadcaster.removeObservers(this, getContext());
		super.onDetachedFromWindow();
	}

	public void setBackgroundItemColor(int backgroundItemColor) {
		this.backgroundItemColor = backgroundItemColor;
	}

	public void setBackgroundItemImage(Bitmap backgroundItemImage) {
		this.backgroundItemImage = backgroundItemImage;
	}
	
	public void setSelectedIdentifier(Object identifer) {
		this.setSelectedIndex(this.findItemIndex(identifer));
	}

	protected void setSelectedIndex(final int index) {
		// Out-of-range indexes, including -1 from findItemIndex, leave the selection unchanged and
		// are only logged.
		if (index >= 0 && index < this.items.size()) {
			this.selectedIndex = index;

			// The jump and the title are posted to the carousel's queue so they run after the
			// current call returns, for example after setSelectionItems has installed the adapter.
			this.caruselView.post(new Runnable() {
				@Override
				public void run() {
					SelectionView.this.caruselView.jumpToItem(index);

					// Coloca el titulo.
					SelectionItem item = (SelectionItem) SelectionView.this.items
							.get(index);
					SelectionView.this.titleView
							.setText(SelectionView.this.getItemTitle(item));
				}
			});

		} else
			DebugLog.logDebug(String.format(Locale.US,
					"Index is out of bounds. %d of %d", index,
					this.items.size()));
	}
	
	public void setSelectionItemChangeListener(SelectionItemChangeListener listener) {
		this.selectionItemChangeListener = listener;
	}
	
	public void setSelectionItems(final List<SelectionItem> items) {
		this.items = items;

		RecyclerView.LayoutManager layoutManager;
		if (this.isCaruselMode()) {
			layoutManager = new CACaruselLayoutManager(getContext(),
					RecyclerView.HORIZONTAL, false);
		} else {
			// Non-carousel mode shows a vertical grid with four columns.
			layoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
			((LinearLayoutManager) layoutManager).setOrientation(GridLayoutManager.VERTICAL);
		}
		
		this.caruselView.setLayoutManager(layoutManager);

		if (this.getDecorator() != null) {
			this.caruselView.addItemDecoration(this.getDecorator());
		}
		// getAdapter builds a new adapter over the current items list on each call.
		RecyclerView.Adapter ca = this.getAdapter();
		this.caruselView.setAdapter(ca);

		// Any getAdapter override must return a ClickableAdapter or this cast fails.
		ClickableAdapter adapter = (ClickableAdapter) ca;
		adapter.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, final int position) {
				if (position >= 0 && items != null
						&& items.size() >= position) {
					// Coloca el titulo.
					SelectionView.this.selectedIndex = position;

					SelectionView.this.caruselView.scrollToItem(position, true);
					// A full refresh moves the frame from the old selection to the new one.
					SelectionView.this.caruselView.getAdapter().notifyDataSetChanged();

					SelectionItem item = (SelectionItem) items.get(position);
					String title = getItemTitle(item);
					titleView.setText(title);

					DebugLog.logDebug("Selection");
					// The first item can always be selected. Picking a paid item without the pack
					// purchased opens the store and falls back to item 0, and the selection
					// listener is not called.
					if (position != 0) {
						String feature = getItemFeature(item);
						if (feature != null && !StoreManager.getInstance()
								.isFeaturePackPurchased()) {
							StoreView.showStore(getContext());
							setSelectedIndex(0);
							return;
						}
					}

					// Notifica del cambio de seleccion.
					notifyItemSelected(item);
				}
			}

			@Override
			public void onItemPress(View view, int position) {
			}

			@Override
			public void onItemLongClick(View view, int position) {
				if (position >= 0 && items != null
						&& items.size() >= position) {
					if (selectionViewLongClickListener != null)
						selectionViewLongClickListener
								.onItemLongClicked((SelectionItem) items
										.get(position));
				}
			}
		});
	}
	
	public void setSelectionViewListener(ValueChangeListener listener) {
		this.selectionViewListener = listener;
	}

	public void setSelectionViewLongClickListener(SelectionLongClickListener longClickListener) {
		this.selectionViewLongClickListener = longClickListener;
	}
}
