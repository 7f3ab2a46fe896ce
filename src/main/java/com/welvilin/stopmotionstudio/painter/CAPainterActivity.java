/*
 * Hosts a layered canvas editor in which each layer is a child view of the drawing pad, and that
 * child list is the single source for the layer grid, saving, rendering and selection. Adding and
 * removing go through addLayer and removeLayer, and each registers the opposite action with the
 * shared undo manager, so undo and redo replay through the same two methods. onCreate wires the
 * views and posts layoutCanvas, which sizes the zoom container before onLayoutReady runs.
 * createLayer reads that size, so layers should be created only after layout. loadCanvasData
 * rebuilds layers from stored data, buildCanvasData serializes them back, and closeEditor saves
 * brush settings and clears the undo history.
 */
package com.welvilin.stopmotionstudio.painter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.painter.PainterLayer.LayerType;
import app.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;
import com.studioirregular.dragsortgridview.DragSortGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.store.StoreManager;

import r3.ImagePicker;

import s3.ActionMenu;
import s3.ActionMenuItem;

import t3.CanvasSize;
import app.core.ObjectCache;
import t3.ImageDecoder;
import t3.ImageOptions;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.PreferenceStore;
import app.core.UndoManager;

import v3.Popover;

import data.DataArray;
import data.PropertyMap;
import data.DataFloat;

/**
 * Subclasses can hook in through the protected and package-private members: onLayoutReady,
 * loadCanvasData, buildCanvasData, renderCanvas, importVideo, importGuideMediaImage and
 * createLayer.
 */
public class CAPainterActivity extends Activity {

	/**
	 * Mask is chosen in onCreate when the intent carries MAGIC_ERASER set to true; it hides the
	 * layer grid and menu, starts the brush as an eraser and makes loadCanvasData build a fixed
	 * image-plus-mask stack. In Guide mode the layer menu drops cut, copy and paste.
	 */
	public static enum Mode {
		Paint,
		Mask,
		Guide
	};

	/**
	 * onCreate settles this before loadBrushSettings runs, because the initial brush type is
	 * derived from it.
	 */
	protected Mode mode = Mode.Paint;

    // The canvas state.
	protected PropertyMap canvasData;

	/**
	 * The current layer
	 */
	private PainterLayer currentLayer;

	/**
	 * The layer grid
	 */
	private DragSortGridView layerGrid;

	/**
	 * The pad to draw the layers.
	 */
	private FrameLayout drawingPad;

	/**
	 * The zoom container view.
	 */
	private FrameLayout zoomLayer;

	/**
	 * The zoom gesture recognizer for the layer
	 */
	private CAPainterZoomView zoomView;

	/**
	 * The brush preview.
	 */
	private CAPainterBrushPreview brushPreview;
	
	/**
	 * Brush variable
	 */
	private Brush brush = new Brush();

	/**
	 * The selected button in the tools view.
	 */
	private ImageButton selectedToolButton;
	
	/**
	 * The view with the current tools.
	 */
	private View toolsView;

	/**
	 * Returning false leaves touches unconsumed at the activity level.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Do not consume the touch events.
		return false;
	}

	/**
	 * The back key's down event goes through the default dispatch, while any other back action, in
	 * practice the release, is consumed and routed to onBackPressed, so closeEditor runs once per
	 * key release.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Handle back button.
				if (action == KeyEvent.ACTION_DOWN)
					return super.dispatchKeyEvent(event);
				else {
					onBackPressed();
				}
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * The undo action is registered before the insert, so undoing calls removeLayer, which in turn
	 * registers a re-add at the same index and so gives redo. A null layer is logged and ignored,
	 * with nothing registered. The new layer becomes the selected one, and the grid gets a fresh
	 * adapter over the pad's children.
	 */
	private void addLayer(final PainterLayer layer, int atIndex) {
		if (layer == null) {
			DebugLog.log("No layer!");
			return;
		}
		// Undo manager, register the removeLayer action
		UndoManager.shared().registerUndo(() -> removeLayerForUndo(layer));

		// Add the layer at index
		drawingPad.addView(layer, atIndex);
		selectLayer(layer);
		layerGrid.setAdapter(new LayerAdapter(CAPainterActivity.this, getLayers()));
	}

	/**
	 * Hides the previous tool panel, then shows the draw tools for a Drawing layer or the default
	 * tools for any other type. With no current layer both stay hidden. The format button reads
	 * Format for Shape and Text layers and Edit otherwise.
	 */
	private void updateToolsVisibility() {
		if (toolsView != null) {
			toolsView.setVisibility(View.GONE);
		}
		
		if (getCurrentLayer() == null) {
			return;
		}

		PainterLayer layer = getCurrentLayer();
		if (layer.getPainterLayerType() == LayerType.Drawing) {
			toolsView = findViewById(R.id.capainter_draw_tools);
			// The draw tool is auto-selected the first time a drawing layer is shown, except in
			// Mask mode, where the brush must stay the eraser set by loadBrushSettings.
			if (selectedToolButton == null && mode != Mode.Mask) {

				// Select the first button.
				onActionDraw(findViewById(R.id.capainter_btndraw));
			}
		} else {
			toolsView = findViewById(R.id.capainter_default_tools);
		}
		
		toolsView.setVisibility(View.VISIBLE);
		Button formatButton = (Button) findViewById(R.id.capainter_btnformat);
		switch (layer.getPainterLayerType()) {
		case Shape:
		case Text:
			formatButton.setText(Localizer.get("Format")) ;
			break;
		default:
			formatButton.setText(Localizer.get("Edit"));
			break;
		}

	}

	/**
	 * When the removed layer is the selected one, selection moves to a neighbor: index 0 picks
	 * index 1, any other index picks the one below it. For example, removing the selected layer c
	 * from [a,b,c] selects b. If it was the only layer, selection is cleared.
	 */
	private void removeLayer(final PainterLayer layer) {
		List<PainterLayer> layers = getLayers();
		if (layer == getCurrentLayer()) {
			int pi = layers.lastIndexOf(layer);
			if (pi == 0) {
				pi++;
			} else {
				pi--;
			}
			if (getLayers().size() == 1)
				selectLayer(null);
			else
				selectLayer(layers.get(pi));
		}

		// The index is captured before removeView so the undo action reinserts the layer at its
		// old stacking position; after removal indexOfChild would return -1.
		final int index = drawingPad.indexOfChild(layer);
		// Undo manager, register the addLayer action
		UndoManager.shared().registerUndo(() -> addLayerForUndo(layer, index));
		drawingPad.removeView(layer);
		layerGrid.setAdapter(new LayerAdapter(CAPainterActivity.this, getLayers()));
	}

	private PainterLayer getCurrentLayer() {
		return currentLayer;
	}

	/**
	 * Undo callbacks go through these two wrappers, so each undo or redo step registers its
	 * inverse again.
	 */
	private void removeLayerForUndo(PainterLayer layer) {
		removeLayer(layer);
	}

	private void addLayerForUndo(PainterLayer layer, int atIndex) {
		addLayer(layer, atIndex);
	}

	/**
	 * Layout the canvas.
	 */
	private void layoutCanvas() {
		// Height is the width times 0.5625, a 16:9 ratio, rounded up; for example, width 800 gives
		// 450.
		int height = (int) Math.ceil(0.5625 * zoomView.getWidth());

		// Test for HD.
		if (zoomView.getWidth() > 960) {
			float scale = zoomView.getWidth() / 960.0f;
			zoomLayer.getLayoutParams().width = (int) 960.f;
			zoomLayer.getLayoutParams().height = (int) 540.f;

			zoomLayer.setScaleX(scale);
			zoomLayer.setScaleY(scale);

			zoomView.setDefaultScaleFactor(scale);

			brushPreview.setScaleX(scale);
			brushPreview.setScaleY(scale);
		} else {
			zoomLayer.getLayoutParams().width = zoomView.getWidth();
			zoomLayer.getLayoutParams().height = height;
		}

		// Runs only after the container size is set; createLayer reads those layout params, so
		// layers should be created here or later.
		onLayoutReady();
	}

	/**
	 * Zoom and drawing are exclusive. Selecting the button enables the zoom gesture view and
	 * disables the current layer, and deselecting it reverses both. A later selectLayer re-enables
	 * the chosen layer whatever this button's state is.
	 */
	private void toggleZoomMode(CAImageButton button, View v) {
		if (button.isSelected()) {
			button.setSelected(false);

			// Enable the current layer interaction
			if (currentLayer != null)
				currentLayer.setEnabled(true);
			zoomView.setEnabled(false);
		} else {
			button.setSelected(true);

			// Disable the current layer interaction.
			if (currentLayer != null)
				currentLayer.setEnabled(false);
			zoomView.setEnabled(true);
		}
	}

	private void undoAction(Button button) {
		onActionUndo(button);
	}

	private void redoAction(Button button) {
		onActionRedo(button);
	}

	/**
	 * The Undo and Redo entries are enabled from canUndo and canRedo as they stand when the menu
	 * opens. The close handler deselects the button on dismissal. Returning true consumes the long
	 * click.
	 */
	private boolean showUndoRedoMenu(final Button button, ViewGroup parent, View anchor) {
		button.setSelected(true);
		List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
		ActionMenuItem item = new ActionMenuItem(Localizer.get("Undo"), R.drawable.ic_undo, () -> undoAction(button));
		item.setEnabled(UndoManager.shared().canUndo());
		items.add(item);
		item = new ActionMenuItem(Localizer.get("Redo"), R.drawable.ic_redo, () -> redoAction(button));
		item.setEnabled(UndoManager.shared().canRedo());
		items.add(item);

		// Show the menu
		ActionMenu menu = new ActionMenu(getApplicationContext(), items);
		menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
		menu.show(parent, Popover.rectOf(anchor), 1, true);
		menu.setDelegate(new PopoverCloseHandlerForUndoButton(this, button));
		button.setSelected(true);
		return true;
	}
	
	/**
	 * Tapping the layer that is already selected opens its menu; tapping any other layer only
	 * selects it.
	 */
	private void onLayerItemClick(AdapterView<?> parent, View v, int position, long id) {
		DebugLog.logf("Click on %d", position);
		PainterLayer layer = (PainterLayer) layerGrid.getAdapter().getItem(position);
		if (layer == currentLayer) {
			showLayerMenu(v, layer);
		} else {
			selectLayer(layer);
		}
	}

	/**
	 * The adapter's order wins: after the item is moved, every layer is detached and re-added in
	 * adapter order, so the pad's z-order matches the grid. No undo action is registered for a
	 * reorder.
	 */
	private void reorderLayers(int oldIndex, int newIndex) {
		DebugLog.logf("Reorder from %d to %d", oldIndex, newIndex);
		LayerAdapter adapter = (LayerAdapter) layerGrid.getAdapter();
		adapter.move(oldIndex, newIndex);
		drawingPad.removeAllViews();
		List<PainterLayer> layers = adapter.getItems();
		for (PainterLayer layer : layers) {
			drawingPad.addView(layer);
		}
		layerGrid.invalidateViews();
	}

	/**
	 * Drawing layers need either of two purchases; without them the store is shown and nothing is
	 * added.
	 */
	private void addDrawingLayer() {
		if(StoreManager.getInstance().isPurchased("stopmotion_paint") || 
				StoreManager.getInstance().isPurchased("stopmotion_rotoscoping")) {
        	// Add a drawing layer
        	PainterLayer layer = createLayer(LayerType.Drawing);
        	addLayerChecked(layer);
        } else {
        	StoreView.showStore(this);
        }
	}

	private void addTextLayer() {
		// Add a text layer
		addLayerChecked(createLayer(LayerType.Text));
	}

	private void addShapeLayer() {
		// Add a shape layer
		addLayerChecked(createLayer(LayerType.Shape));
	}

	private void addBackgroundLayer() {
		// Add a background layer
		addLayerChecked(createLayer(LayerType.Background));
	}

	private void addFace3DLayer() {
		// Add a face 3D layer
		addLayerChecked(createLayer(LayerType.Face3D));
	}

	/**
	 * Each item calls one add helper, which creates the layer at the current canvas size and
	 * routes it through addLayerChecked. The close handler clears the button's selected state when
	 * the popover is dismissed.
	 */
	private void showAddLayerMenu(final ImageButton button, ViewGroup parent, View anchor) {
		button.setSelected(true);
        List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
        ActionMenuItem item;
        
        item = new ActionMenuItem(Localizer.get("Add Drawing"), R.drawable.paint_icon_pen, () -> addDrawingLayer());
        items.add(item);
        item = new ActionMenuItem(Localizer.get("Text"), R.drawable.ic_text, () -> addTextLayer());
        items.add(item);
        item = new ActionMenuItem(Localizer.get("Shape"), R.drawable.ic_chat_bubble, () -> addShapeLayer());
        items.add(item);
        item = new ActionMenuItem(Localizer.get("Background"), R.drawable.ic_background, () -> addBackgroundLayer());
        items.add(item);

        item = new ActionMenuItem(Localizer.get("Face"), R.drawable.ic_face, () -> addFace3DLayer());
        items.add(item);

        // Show the menu
        ActionMenu menu = new ActionMenu(getApplicationContext(), items);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        menu.show(parent, Popover.rectOf(anchor), 8, true);
        menu.setDelegate(new PopoverCloseHandlerForAddButton(this, button));
	}

	/**
	 * Runs when the configuration panel closes and undoes the toolbar dimming and button selection
	 * made by onShowFormatOptionForLayer. On cancel, the snapshot taken before editing is
	 * reapplied. Drawing layers have a null snapshot, so their edits remain. On confirm, only the
	 * grid is redrawn. The brush button is always refreshed, since DrawingConfig was handed this
	 * same brush object.
	 */
	private void onConfigurationDone(final View toolbar, View formatButton, final ConfigurationPanel configurationView, final PropertyMap initialState, final PainterLayer layer) {
		// Show the toolbar
		toolbar.setAlpha(1.0f);
		formatButton.setSelected(false);
		if(configurationView.isCancelled){
			// Cancelled: apply the saved state.
			if (initialState != null)
				layer.applyState(initialState);
		}else{
			//Sync the layers if not cancelled.
			layerGrid.invalidateViews();
		}
		((CAPainterBrushButton) findViewById(R.id.capainter_btnbrush)).setBrush(brush);
	}

	/**
	 * Switches between VISIBLE and INVISIBLE, so the layer stays in the pad and in the saved list.
	 */
	private void toggleLayerVisibility(PainterLayer layer) {
		if (layer.getVisibility() == View.VISIBLE)
			layer.setVisibility(View.INVISIBLE);
		else
			layer.setVisibility(View.VISIBLE);

		layerGrid.invalidateViews();
	}

	/**
	 * Saves the layer's state under the cache key that pasteLayer reads, then removes the layer
	 * through removeLayer, so the removal can be undone while the cached state stays.
	 */
	private void cutLayer(PainterLayer layer) {
		// Copy the layer data to the global data store
		PropertyMap data = layer.saveState();
		ObjectCache.getInstance().put(data, "com.welvilin.canvas.data");

		// Delete the layer
		removeLayer(layer);
	}

	/**
	 * Static because it uses no activity state; it writes the same cache key that pasteLayer
	 * reads.
	 */
	private static void copyLayer(PainterLayer layer) {
		// Copy the data
		PropertyMap data = layer.saveState();
		// Store on data store.
		ObjectCache.getInstance().put(data, "com.welvilin.canvas.data");
	}

	/**
	 * The stored layer-type number is used as a LayerType ordinal, so reordering that enum would
	 * remap stored data. The new layer goes just above the current one; with no current layer,
	 * indexOf gives -1 and the layer lands at index 0. State is loaded after addLayer, so the undo
	 * entry covers only the insertion.
	 */
	private void pasteLayer() {
		if (ObjectCache.getInstance().contains("com.welvilin.canvas.data")) {
			// The stored data
			PropertyMap mapvalue = (PropertyMap) ObjectCache.getInstance().get("com.welvilin.canvas.data");
			// Create a new layer with proper class
			DataFloat typeValue = (DataFloat) mapvalue.find("layer-type");
					 
			PainterLayer layer = createLayer(LayerType.values()[typeValue.intValue()]);
			addLayer(layer, getLayers().indexOf(currentLayer) + 1);
			// Apply the state.
			layer.loadState(mapvalue);
		}
	}

	private void deleteLayer(PainterLayer layer) {
		removeLayer(layer);
	}

	/**
	 * Load brush settings
	 */
	private void loadBrushSettings() {
		// A fresh Brush replaces the field. Drawing layers created before this call keep the old
		// instance, because createLayer hands them whatever object the field holds at that moment.
		this.brush = new Brush();
		this.brush.type = mode==Mode.Mask?Brush.BrushType.CABrushTypeEraser:Brush.BrushType.CABrushTypePaint;
		// The width is stored as a float by saveBrushSettings and truncated to an int here; it
		// defaults to 10, and alpha defaults to 1.0.
		this.brush.width = (int) PreferenceStore.getInstance().getFloat("brush_width", 10f);
		this.brush.alpha = PreferenceStore.getInstance().getFloat("brush_alpha", 1.0f);
		this.brush.color = PreferenceStore.getInstance().getInt("brush_color", Color.parseColor("#e44913"));
		((CAPainterBrushButton) findViewById(R.id.capainter_btnbrush)).setBrush(this.brush);
	}

	/**
	 * Save brush settings.
	 */
	private void saveBrushSettings(){
		PreferenceStore.getInstance().putFloat("brush_width", this.brush.width);
		PreferenceStore.getInstance().putFloat("brush_alpha", this.brush.alpha);
		PreferenceStore.getInstance().putInt("brush_color", this.brush.color);
	}

	/**
	 * Disables every layer and then enables only the chosen one, so at most one layer is enabled;
	 * null leaves all of them disabled. The grid and the tool panel are always refreshed.
	 */
	private void selectLayer(PainterLayer layer) {

		// Deselect every layer.
		for (PainterLayer l : getLayers()) {
			l.setEnabled(false);
		}

		this.currentLayer = layer;

		if (layer != null)
			this.currentLayer.setEnabled(true);

		layerGrid.invalidateViews();

		updateToolsVisibility();

	}

	/**
	 * Only one tool button is kept selected: the previous one is cleared before the new one is
	 * marked.
	 */
	private void selectToolButton(ImageButton selectedToolButton) {
		if (this.selectedToolButton != null) {
			this.selectedToolButton.setSelected(false);
		}
		this.selectedToolButton = selectedToolButton;
		this.selectedToolButton.setSelected(true);
	}

	/**
	 * Cut, copy and delete are enabled by the layer's canCopy and canDelete. Paste is always
	 * enabled, and pasteLayer does nothing if the cache holds no layer.
	 */
	private void showLayerMenu(View anchor, final PainterLayer layer) {
		List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
		ActionMenuItem visibilityItem = new ActionMenuItem(Localizer.get(layer.getVisibility() == View.VISIBLE ? "Hide" : "Show"), 
				layer.getVisibility() == View.VISIBLE ? R.drawable.ic_hidden : R.drawable.ic_visible, () -> toggleLayerVisibility(layer));

		items.add(visibilityItem);

		ActionMenuItem cutItem = new ActionMenuItem(Localizer.get("Cut"), R.drawable.ic_content_cut, () -> cutLayer(layer));
		cutItem.setEnabled(layer.canCopy());
		items.add(cutItem);

		ActionMenuItem copyItem = new ActionMenuItem(Localizer.get("Copy"), R.drawable.ic_content_copy, () -> copyLayer(layer));
		copyItem.setEnabled(layer.canCopy());
		items.add(copyItem);

		ActionMenuItem pasteItem = new ActionMenuItem(Localizer.get("Paste"), R.drawable.ic_content_paste, () -> pasteLayer());
		items.add(pasteItem);

		ActionMenuItem deleteItem = new ActionMenuItem(Localizer.get("Delete"), R.drawable.ic_ios_trash, () -> deleteLayer(layer));
		deleteItem.setEnabled(layer.canDelete());
		items.add(deleteItem);


		// The full list is built first, and in Guide mode the clipboard items are then removed.
		if (mode == Mode.Guide) {
			items.remove(pasteItem);
			items.remove(copyItem);
			items.remove(cutItem);
		} 
		
		RelativeLayout rootLayer = (RelativeLayout)findViewById(R.id.capaint_layoutroot);
		
		int position[] = new int[2];
		anchor.getLocationOnScreen(position);

		// A zero-width rectangle at the anchor's left edge, spanning its height in screen
		// coordinates, anchors the popover to the tapped cell.
		Rect frame = new Rect(position[0], position[1], position[0], position[1] + anchor.getHeight());

		ActionMenu menu = new ActionMenu(getApplicationContext(), items);
		menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
		menu.show(rootLayer, frame, 8, true);

	}
	
	/**
	 * The button stays enabled while either undo or redo is possible, because its long press opens
	 * the combined menu. Layouts without the button are skipped.
	 */
	private void updateUndoButton(){
		Button buttonUndo = (Button) findViewById(R.id.capainter_undo);
		if(buttonUndo!=null){
			buttonUndo.setEnabled(UndoManager.shared().canUndo() || UndoManager.shared().canRedo());
		}
	}

	/**
	 * Call when the painter activity needs to be closed.
	 */
	protected void closeEditor() {
		// Unregisters the undo notifications added in onCreate, saves the brush settings, detaches
		// all layers and clears the shared undo history, whose queued actions refer to this
		// activity's layers. Failures in the teardown step are logged, not rethrown.
		LocalBroadcaster.removeObservers(this, this);
		// Save the brush settings for next use
		saveBrushSettings();
		try{
			drawingPad.removeAllViews();
			UndoManager.shared().clear();
		}catch(Exception e){
			DebugLog.log(e.toString());
		}
		System.gc();
	}
	
	/**
	 * Import guide media image.
	 */
	protected void importGuideMediaImage(){
		// Guide images go through the same purchase-checked picker flow as importImage.
		importImage(LayerType.GuideMediaImage);
	}

	/**
	 * Import an image
	 * @param layerType
	 */
	private void importImage(final LayerType layerType) {
				
		// Requires the import purchase. The decoded image becomes a layer only when the requested
		// type is GuideMediaImage, and that layer is added through addLayerChecked.
		DebugLog.log("Import image");
                
		if(!StoreManager.getInstance().isPurchased("stopmotion_import")){
			StoreView.showStore(this);
			return;
		}
                
                final CAPainterActivity that = this;
        
        // Show the image picker dialog
        final ImagePicker picker = new ImagePicker(CAPainterActivity.this, null, false);
        picker.setImagePickerListener(new ImagePicker.Listener() {
            
            @Override
            public void onCancel() {
                picker.dismiss();
            }
            
            @Override
			public void onImagesSelected(ArrayList images) {
                picker.dismiss();
                // Only a single-image selection continues; an empty selection or several images
                // are ignored.
                if (images == null || images.size() != 1) {
                    return;
                }
                Uri selection = (Uri) images.get(0);
                // Decode the image
				Bitmap image = null;
				try {
					image = ImageDecoder.shared().decode(that, selection, ImageOptions.defaults());
					if (image == null) {
						return;
					}
					if (layerType == LayerType.GuideMediaImage) {

						try {
							GuideMediaImageLayer layer = (GuideMediaImageLayer) createLayer(layerType);
							layer.setImage(image);
							addLayerChecked(layer);
							// Half opacity is set after adding; if addLayerChecked blocked the
							// add, the layer is simply never attached.
							layer.setAlpha(0.5f);
						} catch (Exception e) {
							DebugLog.logException(e);
						}
					}
				} catch (IOException e) {
					DebugLog.logException(e);
				}
            }
        });
        
        picker.show();
	}

	/**
	 * Create a layer
	 * @param type the type of layer to create.
	 */
	protected PainterLayer createLayer(LayerType type) {
		// Every layer is sized from the zoom container's layout params, which layoutCanvas sets to
		// either 960x540 or the view width and its 16:9 height. Unsupported types log and return
		// null, and loadCanvasData skips such layers.
		PainterLayer layer = null;
		CanvasSize cs = new CanvasSize(
				zoomLayer.getLayoutParams().width,
				zoomLayer.getLayoutParams().height);
 		
		switch (type) {
			case Background:
				layer = new BackgroundLayer(this, cs);
				break;
			case Shape:
				layer = new ShapeLayer(this, cs);
				break;
			case Text:
				layer = new TextLayer(this, cs);
				break;
			case Image:
				layer = new ImageLayer(this, cs);
				break;
			case Drawing:
				DrawingLayer drawingLayer = new DrawingLayer(this, cs);
				layer = drawingLayer;
				// Drawing layers share the activity's brush object, so the tool buttons changing
				// brush.type affect them directly.
				drawingLayer.setBrush(brush);
				break;
			case Face3D:
				layer = new Face3DLayer(this, cs);
				break;
			case GuideTVSafe:
				layer = new GuideTVSafeLayer(this, cs);
				break;
			case GuideLevel:
				layer = new GuideLevelLayer(this, cs);
				break;
			case CameraInfo:
				layer = new CameraInfoLayer(this, cs);
				break;
			case GuideGrid:
				layer = new GuideGridLayer(this, cs);
				break;
			case GuideMediaImage:
				layer = new GuideMediaImageLayer(this, cs);
				break;
			case GuideMediaVideo:
				layer = new GuideMediaVideoLayer(this, cs);
				break;
			case GuideCurve:
				layer = new GuideCurveLayer(this, cs);
				break;
			default:
				DebugLog.log("Layer not supported.");
				return null;
		}
		
		return layer;
	}

	/**
	 * Called when the canvas layout is ready.
	 */
	protected void onLayoutReady() {
	}

	/**
	 * Build the canvas data to store.
	 */
	PropertyMap buildCanvasData(){
		// Builds root{title, version 3.0, system, info, data{crop{center, frame, transform},
		// layer[...]}}. For a 960x540 pad, center is (480, 270, 0.5, 0.5), frame is (0, 0, 960,
		// 540) and transform is the identity affine matrix (1,0,0,1,0,0).
		CanvasSize canvasSize = new CanvasSize(
				drawingPad.getWidth(),
				drawingPad.getHeight());

		PropertyMap data = new PropertyMap();

		DataArray center = new DataArray(4);
		center.set(0, canvasSize.width() / 2.0 );
		center.set(1, canvasSize.height() / 2.0);
		center.set(2, 0.5);
		center.set(3, 0.5);
		data.put("center", center);

		DataArray frame = new DataArray(4);
		frame.set(0, 0);
		frame.set(1, 0);
		frame.set(2, canvasSize.width());
		frame.set(3, canvasSize.height());
		data.put("frame", frame);

		DataArray transform = new DataArray(6);
		transform.set(0, 1);
		transform.set(1, 0);
		transform.set(2, 0);
		transform.set(3, 1);
		transform.set(4, 0);
		transform.set(5, 0);
		data.put("transform", transform);

		// This map is what ends up under root's data key: the geometry map sits under crop and the
		// layer list under layer, which are the paths loadCanvasData reads.
		PropertyMap crop = new PropertyMap();
		crop.put("crop", data);

		// Save the layers
		List<PainterLayer> layers = getLayers();

		// Layers are saved in child order, bottom to top.
		DataArray layerData = new DataArray(layers.size());
		for (int i = 0; i < layers.size(); i++) {
			layerData.set(i, layers.get(i).saveState());
		}
		crop.put("layer", layerData);

		PropertyMap root = new PropertyMap();
		root.putValue("title", "Deluxe Paint");
		root.putValue("version", 3.0);
		root.putValue("system", "Android");
		root.putValue("info", "Deluxe Paint, (c)2016-2018 Example Studio");
		root.put("data", crop);
		return root;
	}

	/**
	 * Get the canvas current state as Bitmap.
	 * @return the rendered canvas.
	 */
	protected Bitmap renderCanvas() {
		// Draws the pad at its laid-out size, not its scaled on-screen size. createBitmap throws
		// if the width or height is 0, as it is before layout.
		Bitmap bitmap = Bitmap.createBitmap(
				drawingPad.getWidth(), 
				drawingPad.getHeight(), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		this.drawingPad.draw(canvas);
		return bitmap;
	}

	/**
	 * Get the current painter layers.
	 * @return The list with the current layers.
	 */
	protected List<PainterLayer> getLayers() {
		// Builds a fresh list from the pad's children, with index 0 the bottom-most. Every child
		// is cast to PainterLayer, so only layers may be added to the pad.
		List<PainterLayer> layers = new ArrayList<PainterLayer>();
		for (int i = 0; i < drawingPad.getChildCount(); i++) {
			layers.add((PainterLayer) drawingPad.getChildAt(i));
		}
		return layers;
	}

	/**
	 * Load the layers from the canvas data.
	 */
	void loadCanvasData(PropertyMap canvasData, Bitmap image, Bitmap frameImage) {
		// There are three paths. Mask mode builds an image layer from image plus a drawing layer
		// masked by frameImage and ignores canvasData. Null data creates a single image layer of
		// frameImage and builds fresh data. Otherwise the layers are rebuilt from data.layer.
		// Every path clears the undo history, so the loading adds cannot be undone.
		this.canvasData = canvasData;
		if (mode == Mode.Mask) {
			layerGrid.setVisibility(View.GONE);
			ImageLayer imageLayer = (ImageLayer) createLayer(LayerType.Image);
			imageLayer.setImage(image);
			addLayerChecked(imageLayer);
			DrawingLayer drawingLayer = (DrawingLayer) createLayer(LayerType.Drawing);
			drawingLayer.setMaskingImage(frameImage);
			addLayerChecked(drawingLayer);
			UndoManager.shared().clear();
			return;
		}
		if (canvasData == null) {
			ImageLayer imageLayer = (ImageLayer) createLayer(LayerType.Image);
			imageLayer.setImage(frameImage);
			addLayerChecked(imageLayer);
			UndoManager.shared().clear();
			this.canvasData = buildCanvasData();
			return;
		}
		if (canvasData.hasKey("version")) {
			DataFloat version = (DataFloat) canvasData.get("version");
			DebugLog.logf("Version %f", version.floatValue());
			// Version 2.0 data is upgraded in place. An image layer for frameImage is added first,
			// every old layer is tagged as Drawing, and stroke widths are rescaled from the old
			// frame width to the 960 reference width.
			if (version.floatValue() == 2.0) {
				// Convert old canvas data to version 3.0
				DebugLog.logf("Canvas data needs to be converted to 3.0. Current:%f", version.floatValue());
				ImageLayer imageLayer = (ImageLayer) createLayer(LayerType.Image);
				imageLayer.setImage(frameImage);
				addLayerChecked(imageLayer);
				PropertyMap data = (PropertyMap) canvasData.get("data");
				float frameWidth = ((DataFloat) ((DataArray) ((PropertyMap) data.find("crop")).find("frame")).objectAt(2)).floatValue();
				DataArray oldLayers = (DataArray) data.find("layer");
				for (int i = 0; i < oldLayers.count(); i++) {
					PropertyMap oldLayer = (PropertyMap) oldLayers.objectAt(i);
					oldLayer.putValue("layer-type", LayerType.Drawing.ordinal());
					DataArray strokes = (DataArray) oldLayer.find("strokes");
					for (int j = 0; j < strokes.count(); j++) {
						PropertyMap stroke = (PropertyMap) strokes.objectAt(j);
						// For example, width 4 on a 480-wide frame becomes 4 / 480 * 960 = 8.
						stroke.putValue("width", ((DataFloat) stroke.find("width")).floatValue() / frameWidth * 960.0f);
					}
				}
			}
		}
		// Layer types are read as LayerType ordinals, and types createLayer does not support are
		// skipped. Image layers receive frameImage before applyState runs, and each layer is added
		// only after its state is applied.
		DataArray layers = (DataArray) ((PropertyMap) canvasData.get("data")).get("layer");
		for (int i = 0; i < layers.count(); i++) {
			PropertyMap layerState = (PropertyMap) layers.objectAt(i);
			DataFloat typeValue = (DataFloat) layerState.find("layer-type");
			PainterLayer layer = createLayer(LayerType.values()[typeValue.intValue()]);
			if (layer != null) {
				if (layer.getPainterLayerType() == LayerType.Image) {
					((ImageLayer) layer).setImage(frameImage);
				}
				layer.applyState(layerState);
				addLayerChecked(layer);
			}
		}
		UndoManager.shared().clear();
	}

	/**
	 * Import video to use as a guide.
	 */
	protected void importVideo() {
		// Requires the import purchase. The first selected item is taken as the video URI, and the
		// layer is added through addLayerChecked and then set to half opacity. Exceptions from
		// creating or configuring the layer are logged.
		DebugLog.log("Import video");

		if(!StoreManager.getInstance().isPurchased("stopmotion_import")){
			StoreView.showStore(this);
			return;
		}

		// Show the image picker dialog
		final ImagePicker picker = new ImagePicker(this, null, false, true);
		picker.setImagePickerListener(new ImagePicker.Listener() {

			@Override
			public void onCancel() {
				picker.dismiss();
			}

			@Override
			public void onImagesSelected(ArrayList images) {
				picker.dismiss();
				if (images == null || images.size() == 0) {
					DebugLog.log("No video selected!");
					return;
				}
				try {
					GuideMediaVideoLayer layer = (GuideMediaVideoLayer) createLayer(LayerType.GuideMediaVideo);
					layer.setVideo((Uri) images.get(0));
					addLayerChecked(layer);
					layer.setAlpha(0.5f);
				} catch (Exception ex) {
					DebugLog.logException(ex);
				}
			}
		});
		picker.show();
	}

	/**
	 * Add a layer, check for setting up the layer based on in app purchases.
	 * @param layer The layer to add.
	 */
	protected void addLayerChecked(PainterLayer layer) {
		// Guide and camera-info types need the import purchase; without it the store opens and the
		// layer is dropped. When the purchase exists those cases fall through to default. Every
		// layer that gets past this check is appended on top, at index equal to the child count.
		switch (layer.getPainterLayerType()) {
			case GuideTVSafe:
			case GuideLevel:
			case CameraInfo:
			case GuideMediaImage:
			case GuideMediaVideo:
			case GuideCurve:
				if(!StoreManager.getInstance().isPurchased("stopmotion_import")){
					StoreView.showStore(this);
					return;
				}
			default:
				break;
		}

		addLayer(layer, drawingPad.getChildCount());
		
	}

	/*
	 * Painter activity lifecycle
	 */
	@Override
	protected void finalize() throws Throwable {
		// Logs when the activity object is garbage collected.
		DebugLog.log("Activity will be finalized.");
		super.finalize();
	}

	public void onActionClose(View v) {
		closeEditor();
	}

	/**
	 * These tool handlers change only brush.type on the shared brush, which drawing layers hold
	 * directly.
	 */
	public void onActionDraw(View v) {
		selectToolButton((ImageButton) v);
		brush.type = Brush.BrushType.CABrushTypePaint;
	}

	public void onActionErase(View v) {
		selectToolButton((ImageButton) v);
		brush.type = Brush.BrushType.CABrushTypeEraser;
	}

	public void onActionMove(View v) {
		selectToolButton((ImageButton) v);
		brush.type = Brush.BrushType.CABrushTypeMove;
	}

	/**
	 * The canRedo and canUndo guards make a tap with empty history a no-op.
	 */
	public void onActionRedo(View v) {
		if (UndoManager.shared().canRedo()) {
			UndoManager.shared().redo();
		}

	}

	public void onActionUndo(View v) {
		if (UndoManager.shared().canUndo()) {
			UndoManager.shared().undo();
		}
	}

	@Override
	public void onBackPressed() {
		closeEditor();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: mode is decided from the intent before loadBrushSettings picks the
		// brush type, the pad and zoom views are looked up before the posted layoutCanvas runs,
		// and the grid starts with an empty adapter because the pad has no children yet.
		super.onCreate(savedInstanceState);

		// Hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Initialize the view
		setContentView(R.layout.activity_painter);

		ViewGroup rootView = (ViewGroup) findViewById(R.id.capaint_layoutroot);

		// Localize the view
		Localizer.localizeViews(rootView);

		if (getIntent().getBooleanExtra("MAGIC_ERASER", false)) {
			// Magic eraser uses the mask mode.
			mode = Mode.Mask;
		}

		/////
		// Add the background
		/////
		Bitmap bmImg;
		// The checkerboard bitmap tiles across the root in both directions.
		bmImg= BitmapFactory.decodeResource(getResources(),R.drawable.checkerboard_bg);
		BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmImg);
		bmpDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		rootView.setBackground(bmpDraw);

		/////////////////
		// Load prefs
		// The brush
		////////////////
		loadBrushSettings();

		/////
		// Create the brush preview
		/////
		brushPreview = (CAPainterBrushPreview) findViewById(R.id.capainter_brushpreview);
		// The brush preview starts fully transparent.
		brushPreview.setAlpha(0.0f);

		/////
		// Create the drawing pad.
		/////
		drawingPad = (FrameLayout) findViewById(R.id.view_drawing_pad);

		/////
		// Create the zoom layer.
		/////
		zoomLayer = (FrameLayout) findViewById(R.id.view_zoom);

		/////
		// Create the zoom gesture recognizer and link it to the zoom layer and brushPreview
		/////
		zoomView = (CAPainterZoomView) findViewById(R.id.capainter_zoomtouchview);
		// The zoom view is given the container and the preview directly, and it stays disabled
		// until the zoom button is toggled.
		zoomView.zoomLayer = zoomLayer;
		zoomView.brushPreview = brushPreview;
		zoomView.setEnabled(false); // Disable by default

		/////
		// Layout the canvas.
		/////
		final CAPainterActivity that = this;
		// Posting defers layoutCanvas until after the first layout pass, when zoomView.getWidth()
		// is no longer 0.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				that.layoutCanvas();
			}
		});

		/////
		// Zoom mode
		/////
		final CAImageButton zoomButton = (CAImageButton) findViewById(R.id.capainter_zoom);
		zoomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				that.toggleZoomMode(zoomButton, v);
			}
		});

		/////
		// Create the layer grid.
		/////
		List<PainterLayer> layers = getLayers();
		// The initial list is empty; addLayer and removeLayer replace the adapter as layers
		// change.
		layerGrid = (DragSortGridView) findViewById(R.id.capainter_layergrid);
		layerGrid.setAdapter(new LayerAdapter(this, layers));
		layerGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				that.onLayerItemClick(parent, view, position, id);
			}
		});
		// Drag reorders in the grid are applied to the pad through reorderLayers.
		layerGrid.setOnReorderingListener((oldIndex, newIndex) -> that.reorderLayers(oldIndex, newIndex));

		/////
		// Add drawing layer button
		/////
		final ImageButton addLayerButton = (ImageButton) findViewById(R.id.capainter_addlayer);
		addLayerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				that.showAddLayerMenu(addLayerButton, rootView, v);
			}
		});

		/////
		// Undo button
		/////
		final Button undoButton = (Button) findViewById(R.id.capainter_undo);
		// A long press opens the combined undo/redo menu.
		undoButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return that.showUndoRedoMenu(undoButton, rootView, v);
			}
		});

		/////
		// Adjust configuration based on painter mode.
		/////
		if (mode == Mode.Mask) {
			findViewById(R.id.capainter_layermenu).setVisibility(View.GONE);
			findViewById(R.id.capainter_btndraw).setVisibility(View.INVISIBLE);
			findViewById(R.id.capainter_btnerase).setVisibility(View.INVISIBLE);
			findViewById(R.id.capainter_btnmove).setVisibility(View.GONE);
			findViewById(R.id.capainter_btncleanslate).setVisibility(View.VISIBLE);
		}


		// Update the undo button state
		updateUndoButton();

		// Configure notifications from UndoManager
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUndoButton();
			}
		});

		// Like the group-close observer above, these refresh the undo button after an undo or
		// redo; closeEditor removes all three using the same owner pair.
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUndoButton();
			}
		});

		LocalBroadcaster.addObserver(this, this, "CAUndoManagerDidRedoChangeNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUndoButton();
			}
		});
	}

	/**
	 * Clears the root layout's children after the superclass call, detaching the layer views from
	 * the window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((RelativeLayout) findViewById(R.id.capaint_layoutroot)).removeAllViews();
		DebugLog.log("onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log("onPause");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Show the format options for the selected tool
	 */
	public void onShowFormatOptionForLayer(View rootView) {

		// Show the current settings view.
		final View toolbar = findViewById(R.id.capainter_toolbar);
		// Dims the toolbar and marks the format button, then builds the config view that matches
		// the current layer's type. A current layer must exist, since its type is read without a
		// null check.
		toolbar.setAlpha(0.7f);

		// Current selected button.
		final View formatButton = findViewById(R.id.capainter_btnformat);
		formatButton.setSelected(true);


		PainterLayer layer = getCurrentLayer();

		LinearLayout currentSettingsView = (LinearLayout) findViewById(R.id.capainter_currentSettingsView);

		ConfigurationPanel configLayout = new ConfigurationPanel(this, null, currentSettingsView);
		View configView = null;
		final PropertyMap initialState;
		switch (layer.getPainterLayerType()) {
			case Shape:
				ShapeConfig shapeConfigView = new ShapeConfig(this, null);
				shapeConfigView.layer = (ShapeLayer) layer;
				configView = shapeConfigView;
				break;
			case Text:
				TextConfig textConfigView = new TextConfig(this, null);
				textConfigView.layer = (TextLayer) layer;
				configView = textConfigView;
				break;
			case Drawing:
				// In Mask mode the drawing layer gets the mask config; only the non-mask config is
				// given the shared brush.
				if (mode == Mode.Mask) {
					MaskDrawingConfig configurationView = new MaskDrawingConfig(this, null);
					configurationView.setBrushPreview(brushPreview);
					configurationView.setDrawLayer((DrawingLayer) layer);	  
					configView = configurationView;
				} else {
					DrawingConfig configurationView = new DrawingConfig(this, null);
					configurationView.setBrushPreview(brushPreview);
					configurationView.setDrawLayer((DrawingLayer) layer);
					configurationView.setBrush(brush);
					configView = configurationView;
				}
				break;
			case Background:
				BackgroundConfig backgroundConfigView = new BackgroundConfig(this, null);
				backgroundConfigView.layer = (BackgroundLayer) layer;
				configView = backgroundConfigView;
				break;
			case Image:
				ImageConfig imageConfigView = new ImageConfig(this, null);
				imageConfigView.layer = (ImageLayer) layer;
				configView = imageConfigView;
				break;
			case Face3D:
				configView = new Face3DConfig(this, null);
				((Face3DConfig) configView).layer = (Face3DLayer) layer;
				break;
			case GuideTVSafe:
			case GuideLevel:
			case CameraInfo:
				GuideConfig gv = new GuideConfig(this, null);
				gv.setLayer(layer);
				configView = gv;
				break;
			case GuideGrid:
				GridConfig gridConfigView = new GridConfig(this, null);
				gridConfigView.setLayer((GuideGridLayer) layer);
				configView = gridConfigView;
				break;
			case GuideMediaImage:
			case GuideMediaVideo:
				GuideMediaConfig guideMediaConfigView = new GuideMediaConfig(this, null);
				guideMediaConfigView.setLayer(layer);
				configView = guideMediaConfigView;
				break;
			case GuideCurve:
				CurveConfig curveConfigView = new CurveConfig(this, null);
				curveConfigView.setLayer((GuideCurveLayer) layer);
				configView = curveConfigView;
				break;
			default:
				DebugLog.log("Unknown layer type");
		}

		if (configView != null) {
			configLayout.setConfigurationContentView(configView);
		}

		// Drawing layers are not snapshotted, so initialState is null and a cancel leaves their
		// strokes as drawn.
		if (layer.getPainterLayerType() != LayerType.Drawing) {
			initialState = layer.saveState();
		} else {
			initialState = null;
		}

		final PainterLayer finalLayer = layer;

		final CAPainterActivity that = this;
		// The listener captures the snapshot, the views and the layer, so onConfigurationDone can
		// restore or refresh them when the panel closes.
		configLayout.setConfigurationViewListener(() -> that.onConfigurationDone(toolbar, formatButton, configLayout, initialState, finalLayer));
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop");
	}
}
