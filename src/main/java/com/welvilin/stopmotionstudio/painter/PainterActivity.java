/*
 * Hosts a layered canvas editor in which each layer is a PainterLayer view held as a child of one
 * FrameLayout. That child order is the drawing order, the order shown in the draggable layer grid
 * and the order buildDocument writes. onCreate wires the toolbar, the layer grid and the add-layer
 * and undo popovers, then posts a runnable that sizes the canvas and calls the subclass's
 * layoutCanvas. Layers enter and leave only through insertLayer and removeLayer, which register
 * each other as undo actions on the shared UndoManager, and setActiveLayer enables only the chosen
 * layer. loadDocument rebuilds layers from a PropertyMap, and closePainter saves brush preferences
 * and clears the layers and undo history.
 */
package com.welvilin.stopmotionstudio.painter;

import app.project.Project;

import popover.PopoverMenu;
import popover.PopoverMenuItem;

import app.core.LocalBroadcaster;
import app.core.ObjectCache;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.PreferenceStore;
import app.core.SizeD;
import app.core.UndoManager;

import popover.PopoverView;

import data.DataArray;
import data.DataFloat;
import data.PropertyMap;

import app.store.StoreManager;
import app.store.StoreView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsCompat;

import com.welvilin.stopmotionstudio.R;
import app.ui.dialogs.MediaPickerActivity;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;

import java.util.ArrayList;
import java.util.List;

public abstract class PainterActivity extends MediaPickerActivity {
	// 16:9
	private final static int kWIDTH = 960;
	/**
	 * Fixed logical canvas size. The sizing runnable uses it when the zoom view is wider than
	 * kWIDTH, and loadDocument rescales version 2.0 stroke widths to kWIDTH.
	 */
	private final static int kHEIGTH = 540;
	
	
	public enum PainterMode {
		Paint, Mask, Guide
	};
	/**
	 * Defaults to Paint. In this class only the MAGIC_ERASER intent extra changes it, to Mask,
	 * which hides the layer tools and changes the brush type, the format panel and how
	 * loadDocument builds layers.
	 */
	protected PainterMode mode = PainterMode.Paint;
	
	/**
	 * Brush handed to every DrawingLayer created here and to the brush configuration panel.
	 * loadBrushSettings replaces it with values from preferences, and saveBrushSettings writes it
	 * back.
	 */
	private Brush brush = new Brush();
	/**
	 * Currently selected tool button, or null before any tool is chosen. updateFormatButton treats
	 * null as the signal to auto-select the draw tool.
	 */
	private ImageButton selectedToolButton;
	/**
	 * Options panel currently shown for the active layer's type. It is hidden again before another
	 * panel is picked.
	 */
	private View toolOptionsView;
	private DragSortGridView layerGrid;
	private FrameLayout layerContainer;
	private FrameLayout canvasFrame;
	
	private CAPainterZoomView zoomView;
	/**
	 * The layer that setActiveLayer left enabled. It is null before any layer is added and after
	 * the last one is removed.
	 */
	private PainterLayer activeLayer;
	private CAPainterBrushPreview brushPreview;
	

	/**
	 * The PropertyMap passed to loadDocument, or the one built by buildDocument when that argument
	 * is null.
	 */
	protected PropertyMap document;
	
	/**
	 * Handed to guide image and video layers and to their configuration panel; this class never
	 * assigns it.
	 */
	protected Project mediaProvider;
	protected Project getMediaProvider() {
		return mediaProvider;
	}
	
	/*
	 CONSTRUCTION
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.log("CAPainterActivity - onCreate");
		
		// The callback is created enabled, so it takes every back press away from the default
		// handling and routes it to handleBackPress.
		getOnBackPressedDispatcher().addCallback(this,
				new OnBackPressedCallback( true ) {
					@Override
					public void handleOnBackPressed() {
						handleBackPress();
					}
				});
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_painter);
		
		final ViewGroup containerView = (ViewGroup) findViewById(R.id.container);
		// Pads the container on each side by the larger of the system-bar and display-cutout
		// insets. For example, a top inset of 24 from the status bar and 80 from a cutout gives a
		// top padding of 80. The insets are returned unconsumed.
		getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
			WindowInsetsCompat i = WindowInsetsCompat.toWindowInsetsCompat(insets, v);
			// Insets.toPlatformInsets needs API 29, so on older versions the padding is left
			// unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Insets primaryInsets = i.getInsets( WindowInsetsCompat.Type.systemBars() ).toPlatformInsets();
				Insets secondaryInsets = i.getInsets( WindowInsetsCompat.Type.displayCutout() ).toPlatformInsets();
				containerView.setPadding(Math.max(primaryInsets.left, secondaryInsets.left),
						Math.max(primaryInsets.top, secondaryInsets.top),
						Math.max(primaryInsets.right, secondaryInsets.right),
						Math.max(primaryInsets.bottom, secondaryInsets.bottom));
			}
			return insets;
		});
				
		Localizer.localizeViews(containerView);
		
		Intent intent = getIntent();
		// The mode is fixed here, before loadBrushSettings and the mask-mode view changes further
		// down read it.
		if (intent.getBooleanExtra("MAGIC_ERASER", false)) {
			mode = PainterMode.Mask;
		}
		
		// set the background tile
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_tile);
		// The tile repeats on both axes, filling the container behind the canvas.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),bitmap);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		containerView.setBackground(bitmapDrawable);
		
		// setup brush
		loadBrushSettings();
		
		// setup preview
		brushPreview = (CAPainterBrushPreview) findViewById(R.id.brushPreview);
		// Starts fully transparent. The same preview is passed to the zoom view and to the brush
		// and mask panels.
		brushPreview.setAlpha(0.0f);
		
		// setup viewport
		layerContainer = (FrameLayout) findViewById(R.id.mainRenderView);
		// The ids cross over. The field layerContainer is mainRenderView, the parent of every
		// layer view, while canvasFrame is the view with id layerContainer that gets sized, scaled
		// and handed to the zoom view as its content.
		canvasFrame    = (FrameLayout) findViewById(R.id.layerContainer);
		

		zoomView   = (CAPainterZoomView) findViewById(R.id.zoomView);
		zoomView.contentLayout = canvasFrame;
		zoomView.brushPreview = brushPreview;
		// The zoom view starts disabled, so touches reach the active layer; only the move button
		// enables it.
		zoomView.setEnabled(false);

		// set size of canvas
		containerView.post(new Runnable() {
			@Override
			public void run() {
				// set canvas size
				int width  = (int) (PainterActivity.this.zoomView.getWidth());
				// This runs after the container's first layout pass, so zoomView.getWidth() is the
				// measured width rather than 0. Height keeps 16:9 and rounds up: width 800 gives
				// 450, and width 801 gives ceil(450.5625) = 451.
				int height = (int) Math.ceil( PainterActivity.this.zoomView.getWidth() * 0.5625 ) ;
					
				// Wider screens keep a 960 by 540 canvas and scale it up instead. For example, a
				// zoom view 1920 wide gives a scale of 2.0, applied to the canvas, the zoom view's
				// default and the brush preview alike. layoutCanvas runs only after either branch
				// has set the size.
				if (width > kWIDTH) {
					// hd or better
					float scale = ((float) PainterActivity.this.zoomView.getWidth()) / ((float) kWIDTH);
					
					PainterActivity.this.canvasFrame.getLayoutParams().width  = kWIDTH;
					PainterActivity.this.canvasFrame.getLayoutParams().height = kHEIGTH;
					PainterActivity.this.canvasFrame.setScaleX( scale );
					PainterActivity.this.canvasFrame.setScaleY( scale );
					
					PainterActivity.this.zoomView.setDefaultScaleFactor(scale);
					
					PainterActivity.this.brushPreview.setScaleX( scale );
					PainterActivity.this.brushPreview.setScaleY( scale );
				}
				else {
					// Narrower screens use the real width and the 16:9 height at scale 1.
					// createLayer reads these layout params, so layers get this size.
					PainterActivity.this.canvasFrame.getLayoutParams().width  = PainterActivity.this.zoomView.getWidth();
					PainterActivity.this.canvasFrame.getLayoutParams().height = height;
				}
				
				// set the canvas for real
				PainterActivity.this.layoutCanvas();
			}});
		
		// Add move button 
		CAImageButton moveBtn = (CAImageButton) findViewById(R.id.moveButton);
		// Toggles between panning and drawing. Selecting the button disables the active layer and
		// enables the zoom view, and deselecting it does the reverse.
		moveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( moveBtn.isSelected() ) {
					moveBtn.setSelected(false);
					if (PainterActivity.this.activeLayer != null)
						PainterActivity.this.activeLayer.setEnabled(true);
					PainterActivity.this.zoomView.setEnabled(false);
				}
				else {
					moveBtn.setSelected(true);
					if (PainterActivity.this.activeLayer != null)
						PainterActivity.this.activeLayer.setEnabled(false);
					PainterActivity.this.zoomView.setEnabled(true);
				}
				
			}});
		
		List<PainterLayer> layers = getLayers();
		// update layer list
		layerGrid = (DragSortGridView) findViewById(R.id.layerViewList);
		// The adapter is built from a snapshot of layerContainer's children. insertLayer and
		// removeLayer set a fresh adapter after each change, so the grid and the container stay in
		// the same order.
		layerGrid.setAdapter( new LayerListAdapter(this, layers) );
		layerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.logf("Click on %d",position);				
				// if activeLayer is selected, show menu
				PainterLayer layer = (PainterLayer) PainterActivity.this.layerGrid.getAdapter().getItem(position);
				// A tap on the already active layer opens its menu, while a tap on any other layer
				// only makes it active. A newly chosen layer therefore needs a second tap to show
				// the menu.
				if (layer == PainterActivity.this.activeLayer) {
					// show menu for layer position
					showLayerMenu(view,layer);
				}
				else {
					PainterActivity.this.setActiveLayer(layer);
				}
			}});
		layerGrid.setOnReorderingListener((from, to) -> {
				DebugLog.logf("Reorder from %d to %d",from,to);
				LayerListAdapter adapter = (LayerListAdapter) PainterActivity.this.layerGrid.getAdapter();
				adapter.moveItem(from, to);
				
				// The container is rebuilt in the adapter's new order because its child order is
				// the drawing order and the order that getLayers and buildDocument use. A reorder
				// registers no undo action.
				PainterActivity.this.layerContainer.removeAllViews();
				for (PainterLayer l : (List<PainterLayer>) adapter.getItems() ) {
					PainterActivity.this.layerContainer.addView(l);
				}
				
				PainterActivity.this.layerGrid.invalidateViews();
			});		
		
		final ImageButton addLayerButton = (ImageButton) findViewById(R.id.addLayerButton);
		// Shows the layer-type menu anchored to the button with a right arrow. The button stays
		// selected until the delegate, set after showPopover, clears it on dismissal.
		addLayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PainterActivity pa = PainterActivity.this;
				
				addLayerButton.setSelected(true);
				
				List<PopoverMenuItem> menuItems = new ArrayList<PopoverMenuItem>();
				PopoverMenuItem miDrawing = new PopoverMenuItem(Localizer.localize("Add Drawing"), R.drawable.ic_pencil_ruler, new Runnable() {
					@Override
					public void run() {
						// Drawing layers need the feature pack; without it the store opens and no
						// layer is added. The other menu types go straight to addLayer, which
						// gates only the guide and camera-info types.
						if (!StoreManager.getInstance().isFeaturePackPurchased()
								&& !StoreManager.getInstance().isFeaturePackPurchased()) {
							StoreView.showStore(pa);
							return;
						}
						
						pa.addLayer( pa.createLayer(PainterLayer.LayerType.Drawing) );
					}});
				PopoverMenuItem miText = new PopoverMenuItem(Localizer.localize("Text"), R.drawable.ic_format_text, new Runnable() {
					@Override
					public void run() {
						pa.addLayer( pa.createLayer(PainterLayer.LayerType.Text) );
					}});
				PopoverMenuItem miShape = new PopoverMenuItem(Localizer.localize("Shape"), R.drawable.ic_shape, new Runnable() {
					@Override
					public void run() {
						pa.addLayer( pa.createLayer(PainterLayer.LayerType.Shape) );
					}});
				PopoverMenuItem miBG = new PopoverMenuItem(Localizer.localize("Background"), R.drawable.ic_landscape, new Runnable() {
					@Override
					public void run() {
						pa.addLayer( pa.createLayer(PainterLayer.LayerType.Background) );
					}});
				PopoverMenuItem miFace = new PopoverMenuItem(Localizer.localize("Face"), R.drawable.ic_sharetype_person, new Runnable() {
					@Override
					public void run() {
						pa.addLayer( pa.createLayer(PainterLayer.LayerType.Face3D) );
					}});
				
				menuItems.add(miDrawing);
				menuItems.add(miText);
				menuItems.add(miShape);
				menuItems.add(miBG);
				menuItems.add(miFace);
				
				PopoverMenu menu = new PopoverMenu(pa.getApplicationContext(), menuItems );
				menu.setContentSizeForViewInPopover( menu.getContentSizeForViewInPopover() );
				
				Rect rect = PopoverView.getFrameForView(v);
				menu.showPopover( containerView, rect , PopoverView.ARROW_RIGHT, true);
				menu.setDelegate( new ImageButtonDeselectDelegate(pa, addLayerButton) );
			}});
		
		final Button undo = (Button) findViewById(R.id.undoButton);
		// Only a long press is wired here. It opens an undo and redo popover with an up arrow and
		// keeps the button selected until the delegate clears it.
		undo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				undo.setSelected(true);
				
				List<PopoverMenuItem> menuItems = new ArrayList<PopoverMenuItem>();
				
				PopoverMenuItem undoItem = new PopoverMenuItem(Localizer.localize("Undo"),R.drawable.ic_undo, new Runnable() {
					@Override
					public void run() {
						PainterActivity.this.onActionUndo(undo);
					}});
				// Each item's enabled state is read once, when the menu opens, and is not updated
				// while the menu is shown.
				undoItem.setEnabled( UndoManager.getInstance().canUndo() );
				
				PopoverMenuItem redoItem = new PopoverMenuItem(Localizer.localize("Redo"), R.drawable.ic_redo, new Runnable() {
					@Override
					public void run() {
						PainterActivity.this.onActionRedo(undo);
					}});
				redoItem.setEnabled( UndoManager.getInstance().canRedo() );
				
				menuItems.add(undoItem);
				menuItems.add(redoItem);
				
				PopoverMenu menu = new PopoverMenu(PainterActivity.this.getApplicationContext(), menuItems );
				menu.setContentSizeForViewInPopover( menu.getContentSizeForViewInPopover() );
				
				Rect rect = PopoverView.getFrameForView(v);
				menu.showPopover( containerView, rect, PopoverView.ARROW_UP, true );
				menu.setDelegate( new ButtonDeselectDelegate(PainterActivity.this, undo) );
				undo.setSelected(true);
				
				return true;
			}});

		// in mask mode, hide the layer list and tools and show the done button
		if (mode == PainterMode.Mask) {
			findViewById(R.id.layerContainerView).setVisibility(View.GONE);
			findViewById(R.id.drawButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.eraseButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.hFill).setVisibility(View.GONE);
			findViewById(R.id.doneButton).setVisibility(View.VISIBLE);
		}
		
		// Sets the initial enabled state before the observers below start keeping it current.
		updateUndoButtons();
		
		// These three notifications keep the undo button's enabled state current. onDestroy()
		// unregisters them.
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUndoButtons();
			}});
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUndoButtons();
			}});
		LocalBroadcaster.addObserver(this, this, "CAUndoManagerDidRedoChangeNotification", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUndoButtons();
			}});

		DebugLog.log("CAPainterActivity - Exit onCreate");
	}
	
	@Override
	protected void finalize() throws Throwable {
		DebugLog.log("CAPainterActivity will be finalized.");
		super.finalize();
	}
	
	/**
	 * Does nothing once the activity is finishing, so repeated back presses do not run
	 * closePainter again during the same close.
	 */
	private void handleBackPress() {
		if ( isFinishing() )
			return;
		
		closePainter();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the three undo observers registered in onCreate, then empties the container, which
		// must be a RelativeLayout for the cast to succeed.
		LocalBroadcaster.removeObservers(this, this);
		View view = findViewById(R.id.container);
		((RelativeLayout) view).removeAllViews();
		
		DebugLog.log("CAPainterActivity onDestroy");
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		DebugLog.log("CAPainterActivity onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		DebugLog.log("CAPainterActivity onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();

		DebugLog.log("CAPainterActivity onStop");
	}
	
	/**
	 * Called once, from the sizing runnable in onCreate, after canvasFrame has its final width,
	 * height and scale.
	 */
	protected abstract void layoutCanvas();
	
	
	private void updateUndoButtons() {
		Button undo = (Button) findViewById(R.id.undoButton);
		if (undo != null) {
			// The button is enabled when either undo or redo is possible, because its long-press
			// menu offers both. For example, after undoing the only change canUndo is false, but
			// canRedo keeps the button enabled.
			undo.setEnabled( UndoManager.getInstance().canUndo() || UndoManager.getInstance().canRedo() );
		}
	}
	
	/**
	 * Returns false, so touch events that reach the activity itself are never consumed here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	/**
	 * Hides the previous panel first, so at most one options panel is visible afterwards. With no
	 * active layer, both panels stay hidden and the format button text is left unchanged.
	 */
	private void updateFormatButton() {
		if (toolOptionsView != null) {
			toolOptionsView.setVisibility(View.GONE);
		}
		
		if (getActiveLayer() == null)
			return;
		
		PainterLayer layer = getActiveLayer();
		if (layer.getPainterLayerType() == PainterLayer.LayerType.Drawing) {
			toolOptionsView = findViewById(R.id.option_view_draw);
			// The draw tool is auto-selected only when no tool has been chosen yet and the mode is
			// not Mask, where the draw button is hidden.
			if (selectedToolButton == null && mode != PainterMode.Mask) {
				onActionDraw(findViewById(R.id.drawButton));
			}
		}
		else {
			toolOptionsView = findViewById(R.id.option_view_element);
		}
		toolOptionsView.setVisibility(View.VISIBLE);
			
		// Shape and Text layers label the button Format; every other type labels it Edit.
		TextView tvBtn = (Button) findViewById(R.id.formatButton);
		switch (layer.getPainterLayerType()) {
		case Shape:
		case Text:
			tvBtn.setText( Localizer.localize("Format") );
			break;
		default:
			tvBtn.setText( Localizer.localize("Edit") );
		}		
	}

	/*
	 * Manage layers
	 */
	private void insertLayer(PainterLayer layer, int atIndex) {
		// A null layer, which createLayer returns for an unsupported type, is logged and ignored
		// without registering an undo action.
		if (layer == null) {
			DebugLog.log("No layer!");
			return;
		}
		
		final PainterActivity pa = PainterActivity.this;
		final PainterLayer fLayer = layer;
		// The undo action removes this layer, and removeLayer in turn registers a re-insert at the
		// layer's index, so the two methods serve as each other's undo actions.
		UndoManager.getInstance().registerUndo( new Runnable() {
			@Override
			public void run() {
				pa.removeLayer(fLayer);
			}});
		
		// Inserting at an index puts the layer at that drawing depth. addLayer passes the child
		// count, which appends the layer on top.
		layerContainer.addView( layer, atIndex);
    	setActiveLayer(layer);
    	// A new adapter is set after both the insert and setActiveLayer, so the grid shows the
    	// container's current order.
    	layerGrid.setAdapter( new LayerListAdapter(this,getLayers()) );
	}
	
	private void removeLayer(PainterLayer layer) {
		List<PainterLayer> layers = getLayers();
    	// The next active layer is chosen before removal: the layer after it when it is first,
    	// otherwise the one before it. With layers A, B and C, removing active A activates B, and
    	// removing active C also activates B. Removing the only layer leaves none active.
    	if (layer == getActiveLayer()) {
    		int nextIndex = layers.lastIndexOf(layer);
    		if (nextIndex == 0)
    			nextIndex++;
    		else
    			nextIndex--;
    		
    		if ( getLayers().size() == 1 ) {
    	    	setActiveLayer(null);
    		}
    		else {
    	    	setActiveLayer( layers.get(nextIndex) );
    		}
    	}
    	
		// The index is read before removeView, so the undo action re-inserts the layer at its old
		// depth.
		int atIndex = layerContainer.indexOfChild(layer);
		final PainterActivity pa = PainterActivity.this;
		final PainterLayer fLayer = layer;
		final int iindex = atIndex;
		UndoManager.getInstance().registerUndo( new Runnable() {
			@Override
			public void run() {
				pa.insertLayer(fLayer, iindex);
			}});
		layerContainer.removeView( layer );
    	layerGrid.setAdapter( new LayerListAdapter(this,getLayers()) );
	}
	
	private PainterLayer getActiveLayer() {
		return activeLayer;
	}
	
	private void setActiveLayer(PainterLayer layer) {
		// Every layer is disabled first, so afterwards only the chosen one is enabled, or none
		// when layer is null.
		for (PainterLayer l : getLayers() ) {
			l.setEnabled(false);
		}
		
		activeLayer = layer;
		if (activeLayer != null) {
			activeLayer.setEnabled(true);
		}
		
		// Redraws the grid rows, then swaps the options panel and the format button label to match
		// the new layer.
		layerGrid.invalidateViews();
		updateFormatButton();
	}
	
	private void showLayerMenu(View view, final PainterLayer layer) {
		final PainterActivity pa = PainterActivity.this;
		
		List<PopoverMenuItem> menuItems = new ArrayList<PopoverMenuItem>();
		
		// The label and icon reflect the visibility at the moment the menu opens; the action
		// checks it again when run.
		PopoverMenuItem miVisibility = new PopoverMenuItem(Localizer.localize(layer.getVisibility() == View.VISIBLE ? "Hide" : "Show"),
				layer.getVisibility() == View.VISIBLE ? R.drawable.ic_hide : R.drawable.ic_show, new Runnable() {
			@Override
			public void run() {
				// INVISIBLE keeps the hidden layer laid out in the container and still listed by
				// getLayers.
				if (layer.getVisibility() == View.VISIBLE) {
					layer.setVisibility(View.INVISIBLE);
				}
				else {
					layer.setVisibility(View.VISIBLE);
				}
				pa.layerGrid.invalidateViews();
			}});
		menuItems.add(miVisibility);
		
		PopoverMenuItem miCut = new PopoverMenuItem(Localizer.localize("Cut"), R.drawable.ic_cut, new Runnable() {
			@Override
			public void run() {
				// Cut stores the layer's saved state under the shared canvas-data key, replacing
				// any earlier copy. It then removes the layer through removeLayer, so the removal
				// can be undone.
				PropertyMap layerData = layer.saveState();
				ObjectCache.getInstance().put(layerData, "com.welvilin.canvas.data");
				pa.removeLayer(layer);
			}});
		miCut.setEnabled( layer.isCopyable() );
		menuItems.add(miCut);
		
		PopoverMenuItem miCopy = new PopoverMenuItem(Localizer.localize("Copy"), R.drawable.ic_copy, new Runnable() {
			@Override
			public void run() {
				PropertyMap layerData = layer.saveState();
				ObjectCache.getInstance().put(layerData, "com.welvilin.canvas.data");
			}});
		miCopy.setEnabled( layer.isCopyable() );
		menuItems.add(miCopy);
		
		PopoverMenuItem miPaste = new PopoverMenuItem(Localizer.localize("Paste"), R.drawable.ic_paste, new Runnable() {
			@Override
			public void run() {
				// Paste does nothing until Cut or Copy has stored state under that key.
				if (ObjectCache.getInstance().contains("com.welvilin.canvas.data")) {
					PropertyMap layerData = (PropertyMap) ObjectCache.getInstance().get("com.welvilin.canvas.data");
					DataFloat layerType = (DataFloat) layerData.getObject("layer-type");
					// layer-type is stored as an enum ordinal, so reordering LayerType would
					// change which type the saved data creates.
					PainterLayer newLayer = pa.createLayer( PainterLayer.LayerType.values()[layerType.intValue()] );
					// The copy goes just above the active layer: an active layer at index 1 gives
					// index 2. With no active layer, indexOf returns -1 and the copy goes to index
					// 0.
					pa.insertLayer(newLayer, pa.getLayers().indexOf(pa.activeLayer) + 1);
					// State is loaded only after insertion, by which point the new layer is in the
					// container and active.
					newLayer.loadState(layerData);
				}
			}});
		menuItems.add(miPaste);
		
		PopoverMenuItem miDelete = new PopoverMenuItem(Localizer.localize("Delete"), R.drawable.ic_delete, new Runnable() {
			@Override
			public void run() {
				pa.removeLayer(layer);
			}});
		miDelete.setEnabled( layer.isDeletable() );
		menuItems.add(miDelete);
		
		// guides can't be copied or pasted
		if (mode == PainterMode.Guide) {
			menuItems.remove(miPaste);
			menuItems.remove(miCopy);
			menuItems.remove(miCut);
		}
		
		RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// A zero-width rectangle on the row's left edge, spanning its height in screen
		// coordinates, anchors the menu.
		Rect rect = new Rect(location[0], location[1], location[0], view.getHeight() + location[1]);
		
		PopoverMenu menu = new PopoverMenu(getApplicationContext(), menuItems );
		menu.setContentSizeForViewInPopover( menu.getContentSizeForViewInPopover() );
		menu.showPopover( container, rect, 8, true );
	}
	
	/**
	 * Returns a new list on each call, in child order with the bottom layer first. Every child of
	 * layerContainer must be a PainterLayer for the cast to succeed.
	 */
	protected List<PainterLayer> getLayers() {
		List<PainterLayer> layers = new ArrayList<PainterLayer>();
		for (int i = 0; i < layerContainer.getChildCount(); i++) {
			layers.add((PainterLayer) layerContainer.getChildAt(i));
		}
		return layers;
	}
	
	protected void addLayer(PainterLayer layer) {
		// Guide, camera-info and guide-media types require the feature pack; without it the store
		// opens and nothing is added. GuideGrid and the ordinary types fall to default and are
		// always added.
		switch ( layer.getPainterLayerType() ) {
		case GuideTVSafe:
		case GuideLevel:
		case CameraInfo:
		case GuideMediaImage:
		case GuideMediaVideo:
		case GuideCurve:
			if (!StoreManager.getInstance().isFeaturePackPurchased()) {
				StoreView.showStore(this);
				return;
			}
			break;
		default:
			break;
		}
		
		insertLayer(layer,layerContainer.getChildCount());
	}
	
	protected PainterLayer createLayer(PainterLayer.LayerType type) {
		// Every layer is built at the canvasFrame layout size that the sizing runnable sets.
		// Layers created before that runnable runs get the layout's initial params.
		SizeD cSize = new SizeD( canvasFrame.getLayoutParams().width, canvasFrame.getLayoutParams().height );
		switch (type) {
		case Shape:
			return new ShapeLayer(this, cSize);
		case Text:
			return new TextLayer(this, cSize);
		case Drawing: {
			DrawingLayer dl = new DrawingLayer(this, cSize);
			// Drawing layers are handed this activity's brush.
			dl.setBrush( brush );
			return dl;
		}
		case Background:
			return new BackgroundLayer(this, cSize);
		case Image:
			return new ImageLayer(this, cSize);
		case Face3D:
			return new FaceLayer(this, cSize);
		case GuideTVSafe:
			return new TVSafeGuideLayer(this,cSize);
		case GuideLevel:
			return new LevelGuideLayer(this,cSize);
		case CameraInfo:
			return new CameraInfoLayer(this,cSize);
		case GuideGrid:
			return new GuideGridLayer(this,cSize);
		case GuideMediaImage:
			// Guide media layers are also given the media provider.
			GuideImageLayer ligl = new GuideImageLayer(this,cSize);
			ligl.setMediaManager(getMediaProvider());
			return ligl;
		case GuideMediaVideo:
			GuideVideoLayer lvgl = new GuideVideoLayer(this,cSize);
			lvgl.setMediaManager(getMediaProvider());
			return lvgl;
		case GuideCurve:
			return new GuideCurveLayer(this,cSize);
		// Unsupported types return null, which insertLayer and loadDocument check for.
		default:
			DebugLog.log("Layer not supported.");
			return null;
		}
	}

	
	/*
	 * UI Actions
	 */
	public void onActionMove(View view) {
		// The tool actions take the clicked view, which must be an ImageButton, and change only
		// the brush's type.
		selectTool((ImageButton)view);
		
		brush.type = Brush.BrushType.CABrushTypeMove;
	}
	
	public void onActionDraw(View view) {
		selectTool((ImageButton)view);
		
		brush.type = Brush.BrushType.CABrushTypePaint;
	}
	
	public void onActionErase(View view) {
		selectTool((ImageButton)view);
		
		brush.type = Brush.BrushType.CABrushTypeEraser;
	}
	
	/**
	 * Clears the previous button, so only one tool button stays selected.
	 */
	private void selectTool(ImageButton button) {
		if (selectedToolButton != null) {
			selectedToolButton.setSelected(false);
		}
		
		selectedToolButton = button;
		selectedToolButton.setSelected(true);
	}
	
	public void onActionUndo(View view) {
		// Undo and redo check availability first, so with an empty history these calls do nothing.
		if ( UndoManager.getInstance().canUndo() ) {
			UndoManager.getInstance().undo();
		}
	}
	
	public void onActionRedo(View view) {
		if ( UndoManager.getInstance().canRedo() ) {
			UndoManager.getInstance().redo();
		}
	}
	
	public void onActionClose(View view) {
		closePainter();
	}

	protected void closePainter() {
		DebugLog.log("CAPainterActivity - close");
		
		// Brush settings are saved first, so they persist even if clearing the layers throws.
		saveBrushSettings();
		
		try {
			layerContainer.removeAllViews();
			// The registered undo actions capture this activity and its layers, so they are
			// removed on close. Any exception from either step is only logged.
			UndoManager.getInstance().removeAllActions();
		}
		catch (Exception ex) {
			DebugLog.log( ex.toString() );
		}
		System.gc();
	}
	
	/**
	 * onCreate calls this after setContentView and after reading the MAGIC_ERASER extra, so the
	 * color button exists and the Mask-mode eraser type can be chosen. The defaults are size 10
	 * and opacity 1.0.
	 */
	private void loadBrushSettings() {
		brush = new Brush();
		brush.type = (mode == PainterMode.Mask)? Brush.BrushType.CABrushTypeEraser : Brush.BrushType.CABrushTypePaint; 
		// Size is stored as a float and truncated on load, so a saved 12.7 loads as 12.
		brush.size = (int) PreferenceStore.getInstance().getFloat("brush_width", 10.0f);
		brush.opacity = PreferenceStore.getInstance().getFloat("brush_alpha", 1.0f);
		brush.color = PreferenceStore.getInstance().getInt("brush_color", Color.parseColor("#e44913"));
		
		((CAPainterOpacityPreview) findViewById(R.id.colorButton)).setBrush(brush);
	}
	
	private void saveBrushSettings() {
		// Writes the int size as a float, the form loadBrushSettings reads.
		PreferenceStore.getInstance().putFloat("brush_width", brush.size);
		PreferenceStore.getInstance().putFloat("brush_alpha", brush.opacity);
		PreferenceStore.getInstance().putInt("brush_color", brush.color);
	}
	
	/**
	 * Expects an active layer. Dims the covering view to 0.7 and marks the format button selected
	 * until the panel's listener runs, then picks a configuration view by layer type.
	 */
	public void onShowFormatOptionForLayer(View view) {
		final View coveringView = findViewById(R.id.coveringView);
		coveringView.setAlpha(0.7f);
		
		final Button formatButton = (Button) findViewById(R.id.formatButton);
		formatButton.setSelected(true);
		
		final PainterLayer layer = getActiveLayer();
		final LinearLayout configHolder = (LinearLayout) findViewById(R.id.configHolderView);
		
		final ConfigurationPanel cp = new ConfigurationPanel(this,null, configHolder);
		switch ( layer.getPainterLayerType() ) {
		case Text:
			TextConfiguration tcv = new TextConfiguration(this, null);
			tcv.textLayer = (TextLayer) layer;
			cp.setConfigurationContentView(tcv);
			break;
		case Drawing:
			// In Mask mode the drawing layer gets mask settings instead of brush settings, and no
			// brush is passed.
			if (mode == PainterMode.Mask) {
				MaskSettingsView msv = new MaskSettingsView(this, null);
				msv.setBrushPreview(brushPreview);
				msv.setDrawLayer( (DrawingLayer) layer );
				cp.setConfigurationContentView(msv);
			}
			else {
				BrushConfiguration bcv = new BrushConfiguration(this, null);
				bcv.setBrushPreview(brushPreview);
				bcv.setDrawLayer( (DrawingLayer) layer );
				bcv.setBrush( brush );
				cp.setConfigurationContentView(bcv);
			}
			break;
		case Shape:
			ShapeConfiguration scv = new ShapeConfiguration(this, null);
			scv.layer = (ShapeLayer) layer;
			cp.setConfigurationContentView(scv);
			break;
		case Background:
			BackgroundConfiguration bgcv = new BackgroundConfiguration(this,null);
			bgcv.background = (BackgroundLayer) layer;
			cp.setConfigurationContentView(bgcv);
			break;
		case Image:
			ImageConfiguration icv = new ImageConfiguration(this,null);
			icv.layer =(ImageLayer) layer;
			cp.setConfigurationContentView(icv);
			break;
		case Face3D:
			FaceConfiguration fcv = new FaceConfiguration(this,null);
			fcv.faceLayer = (FaceLayer) layer;
			cp.setConfigurationContentView(fcv);
			break;
		case GuideTVSafe:
		case GuideLevel:
		case CameraInfo:
			GuideSafeSettingsView gsv = new GuideSafeSettingsView(this, null);
			gsv.setLayer(layer);
			cp.setConfigurationContentView(gsv);
			break;
		case GuideGrid:
			GridSettingsPanel gcv = new GridSettingsPanel(this,null);
			gcv.setLayer( (GuideGridLayer) layer );
			cp.setConfigurationContentView(gcv);
			break;
		case GuideMediaVideo:
		case GuideMediaImage:
			GuideMediaImageConfiguration mcv = new GuideMediaImageConfiguration(this,null,getMediaProvider());
			mcv.setLayer( layer );
			cp.setConfigurationContentView(mcv);
			break;
		case GuideCurve:
			GuideSettingsView ccv = new GuideSettingsView(this,null);
			ccv.setLayer((GuideCurveLayer) layer);
			cp.setConfigurationContentView(ccv);
			break;
		default:
			DebugLog.log("Unknown layer type");
		}
		
		// keep the layer state so it can be restored on cancel
		final PropertyMap crtLayerData;
		// Drawing layers get no snapshot, so a cancel leaves their changes in place; every other
		// type is restored from the state saved here.
		if (layer.getPainterLayerType() == PainterLayer.LayerType.Drawing) {
			crtLayerData = null;
		}
		else {
			crtLayerData = layer.saveState();
		}
		
		// Always restores the covering view and the button. It also reloads the color button's
		// brush, since the brush panel was handed that brush.
		cp.setConfigurationViewListener(() -> {
				coveringView.setAlpha(1.0f);
				formatButton.setSelected(false);
				// isCancelled marks a cancel, which rolls the layer back. Otherwise the list is redrawn
				// to show the changes.
				if (cp.isCancelled) {
					if (crtLayerData != null) {
						layer.applyState(crtLayerData);
					}
				}
				else {
					PainterActivity.this.layerGrid.invalidateViews();
				}
				
				((CAPainterOpacityPreview) PainterActivity.this.findViewById(R.id.colorButton)).setBrush(brush);
			});
	}
	
	protected void addGuideImage() {
		if (!StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}
		
		PainterLayer layer = createLayer(PainterLayer.LayerType.GuideMediaImage);
		addLayer(layer);
		// The guide's alpha is set to 0.5 only after it has been added, so it shows at half
		// opacity over the layers beneath.
		layer.setAlpha(0.5f);
	}
	
	protected void addGuideVideo() {
		if (!StoreManager.getInstance().isFeaturePackPurchased()) {
			StoreView.showStore(this);
			return;
		}

		PainterLayer layer = createLayer(PainterLayer.LayerType.GuideMediaVideo);
		addLayer(layer);
		layer.setAlpha(0.5f);
	}
	
	/*
	 * Helpers
	 */
	protected Bitmap captureCanvas() {
        // Renders layerContainer and all its layers into a new ARGB_8888 bitmap of the container's
        // current size. Before layout that size is 0, which Bitmap.createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(layerContainer.getWidth(),layerContainer.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
        layerContainer.draw(canvas);
        
        return bitmap;
	}
	
	PropertyMap buildDocument() {
		// Describes the canvas at its on-screen size. For example, 960 by 540 gives a crop center
		// of 480, 270 with anchor 0.5, 0.5 and a frame of 0, 0, 960, 540.
		SizeD size = new SizeD(layerContainer.getWidth(),layerContainer.getHeight());
		
		PropertyMap crop = new PropertyMap();
		
		DataArray center = new DataArray(4);
		center.set(0,size.getWidth() / 2.0 );
		center.set(1,size.getHeight()/ 2.0 );
		center.set(2,0.5);
		center.set(3,0.5);
		crop.setObject("center", center);
		
		DataArray frame = new DataArray(4);
		frame.set(0,0);
		frame.set(1,0);
		frame.set(2, size.getWidth());
		frame.set(3, size.getHeight());
		crop.setObject("frame", frame);
		
		// The six values 1, 0, 0, 1, 0, 0 form the identity of a six-value affine transform, so
		// the crop applies no scale, rotation or offset.
		DataArray transform = new DataArray(6);
		
		transform.set(0,1);
		transform.set(1,0);
		transform.set(2,0);
		transform.set(3,1);
		transform.set(4,0);
		transform.set(5,0);
		
		crop.setObject("transform", transform);
		
		PropertyMap data = new PropertyMap();
			
		data.setObject("crop",crop);
		
		// Layer states are written in child order, bottom first, which is the order loadDocument
		// re-adds them.
		List<PainterLayer> layers = getLayers();
		DataArray jsonLayers = new DataArray(layers.size());
		for (int i=0; i<layers.size(); i++) {
			jsonLayers.set(i, layers.get(i).saveState());
		}
		
		data.setObject("layer", jsonLayers);
		
		PropertyMap document = new PropertyMap();
		document.setValue("title", "Deluxe Paint");
		// Version 3.0 is the format that loadDocument reads directly; only 2.0 triggers a
		// conversion.
		document.setValue("version", 3.0);
		document.setValue("system", "Android");
		document.setValue("info","Deluxe Paint, (c)2016-2018 Example Studio");
		document.setObject("data",data);
		
		return document;
	}
	
	void loadDocument(final PropertyMap data, Bitmap bgImage, Bitmap shadowImage) {
		// Stored before any branch runs; the new-document branch replaces it with a built
		// document.
		document = data;
		
    	// build layer
    	PropertyMap layerData;
    	DataArray crop;
    	DataArray layers;
    	
		if (mode == PainterMode.Mask) {
			// Mask mode ignores data. It stacks the bgImage layer under a drawing layer that takes
			// shadowImage as its mask, with the layer grid hidden.
			layerGrid.setVisibility(View.GONE);
			
			// 1. add image to draw mask
			ImageLayer iLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
			iLayer.setImage(bgImage);
			addLayer(iLayer);
			
			// add layer to draw mask
			DrawingLayer dLayer = (DrawingLayer) createLayer(PainterLayer.LayerType.Drawing);
			dLayer.setMaskingImage(shadowImage);
			addLayer(dLayer);
			
			// clear the undo history
			UndoManager.getInstance().removeAllActions();
		}
		else {
			// A new document starts with one image layer and immediately gets a built document, so
			// document is never left null.
			if (data == null) {
		    	// add background image
				ImageLayer iLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
				iLayer.setImage(shadowImage);
				addLayer(iLayer);
				
				// clear the undo history
				UndoManager.getInstance().removeAllActions();
				
				document = buildDocument();
			}
			else {
				// Documents with no version key, or with any version other than 2.0, are loaded as
				// they are.
				if (data.hasKey("version")) {
					DataFloat version = (DataFloat) data.get("version");
					DebugLog.logf("Version %f",version.floatValue());
					
					if (version.floatValue() == 2.0) {
						DebugLog.logf("Canvas data needs to be converted to 3.0. Current:%f",version.floatValue());
						
						// add background image
						ImageLayer iLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
						iLayer.setImage(shadowImage);
						addLayer(iLayer);				
					
						// modify strokes
						layerData = (PropertyMap) data.get("data");
						crop     = (DataArray) ((PropertyMap) layerData.getObject("crop")).getObject("frame");
						
						// crop values
						float w = ((DataFloat) crop.getItem( 2 )).floatValue();
						
						layers   = (DataArray) layerData.getObject("layer");
						for (int j=0; j<layers.count(); j++) { 
							// layer
							PropertyMap layerJSON = (PropertyMap) layers.getItem(j);

							layerJSON.setValue("layer-type", PainterLayer.LayerType.Drawing.ordinal());
							DataArray strokes = (DataArray) layerJSON.getObject("strokes");
							
							for ( int i=0; i<strokes.count(); i++) {
								// Line
								PropertyMap stroke = (PropertyMap) strokes.getItem(i);
								// scale size
								stroke.setValue( "width", ((DataFloat) stroke.getObject("width")).floatValue()/w*kWIDTH );
							}
						}
					}
				}
				
			    // Each saved layer is recreated from its ordinal type, given its state, then
			    // appended, so the container order follows the saved order.
			    layerData = (PropertyMap) data.get("data");
			    layers   = (DataArray) layerData.get("layer");
			    for (int j=0; j<layers.count(); j++) { 
			    	// layer
			    	PropertyMap layerJSON = (PropertyMap) layers.getItem(j);
					
					// layer type
			    	DataFloat layerType = (DataFloat) layerJSON.getObject("layer-type");
					// Unsupported types yield null and are skipped.
					PainterLayer layer = createLayer( PainterLayer.LayerType.values()[layerType.intValue()] );
					if (layer != null) {
						// Image layers take shadowImage before applyState(), so the restored
						// state applies to the current image.
						if (layer.getPainterLayerType() == PainterLayer.LayerType.Image) {
							((ImageLayer) layer).setImage(shadowImage);
						}
						layer.applyState(layerJSON);    					
						addLayer( layer );
					}
				}
				// The history is cleared because each addLayer call registered an undo action.
				UndoManager.getInstance().removeAllActions();
			}
		}
	}

}
