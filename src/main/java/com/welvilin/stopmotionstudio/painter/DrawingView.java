/*
 * A view that records finger strokes as smoothed quadratic segments, keeps them as Stroke objects
 * and renders them into an offscreen bitmap sized by the constructor. While a finger is down,
 * segments build up in currentPath, and onDraw paints that path live over the bitmap. endStroke
 * then commits the path to the bitmap and the stroke to the list. Undo, redo and translation edit
 * the stroke list, then clear and redraw the whole bitmap, and each registers its inverse with the
 * shared UndoManager. Strokes are saved and loaded as property maps, with points relative to the
 * canvas size.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;
import app.core.UndoManager;

import data.DataArray;
import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingView extends View {

	public Brush brush = new Brush();
	private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	/**
	 * Holds strokes removed by undo, newest at the end. Starting a new stroke empties it, so redo
	 * only works right after undo.
	 */
	private ArrayList<Stroke> undoneStrokes = new ArrayList<Stroke>();
	private float zoom = 1.0f;
	private Bitmap maskingImage;


	private Path currentPath;
	private Paint strokePaint;
	private Paint	bitmapPaint;

	private Canvas canvas;
	private Bitmap canvasBitmap;

	/**
	 * Rolling window for curve smoothing: slot 0 is the current segment start, slot 1 the control
	 * point, and slots 2 and 3 the newest touches. pointIndex marks the last filled slot and stays
	 * between 0 and 3.
	 */
	RelativePosition touchPoints[] = new RelativePosition[4];
	int	pointIndex;
	public View cursorView;
	private Stroke currentStroke;

	public DrawingView(Context context, SizeD size) {
		super(context);

		this.currentPath = new Path();
		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);

		this.strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);

		strokePaint.setColor(Color.argb(0xff,  0xe4, 0x49, 0x13));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(20);		
		// The bitmap holds committed strokes, and its size is the coordinate space used to convert
		// points to and from relative values.
		canvasBitmap = Bitmap.createBitmap((int) size.getWidth(), (int) size.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(canvasBitmap);
		
	}

	/**
	 * Draws onto the existing bitmap without clearing it, so callers that rebuild from scratch
	 * call clearCanvas first. A stroke whose colour has zero alpha came from the eraser and is
	 * drawn in CLEAR mode, cutting through earlier strokes and the masking image.
	 */
	private void redraw() {
		// Copy of the live paint, put back at the end so per-stroke colour, width and mode changes
		// do not leak into the paint used by onDraw and endStroke.
		Paint clipPaint = new Paint(strokePaint);
		
		if (this.maskingImage != null) {
			// The masking image is stretched to the full canvas and drawn first, beneath every
			// stroke.
			this.canvas.drawBitmap(this.maskingImage,
					new Rect(0,0,maskingImage.getWidth(),maskingImage.getHeight()), 
			new Rect(0,0,this.canvas.getWidth(),this.canvas.getHeight()), this.bitmapPaint);
		}
		
		for (Stroke stroke : this.strokes) {
			strokePaint.setColor(stroke.color);
			strokePaint.setStrokeWidth(stroke.width / zoom);
			if (Color.alpha(stroke.color) == 0) {
				strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			} else {
				strokePaint.setXfermode(null);
			}
			this.currentPath = stroke.toPath();
			this.canvas.drawPath(this.currentPath, strokePaint);
			this.currentPath.reset();
		}

		this.invalidate();
		
		strokePaint = clipPaint;
	}

	/**
	 * Example: a touch down at (0,0), then moves to (10,0), (20,10) and (30,0). On the third move,
	 * slot 2 is replaced by the midpoint of (10,0) and (30,0), which is (20,0). A curve runs from
	 * (0,0) to (20,0) with control (10,0). Then (20,0) and (30,0) become slots 0 and 1 for the
	 * next segment.
	 */
	private void continueStroke(float x, float y) {

		if (this.cursorView != null) {
			this.cursorView.setTranslationX((float) (x - this.brush.size * 0.5));
			this.cursorView.setTranslationY((float) (y - this.brush.size * 0.5));
		}
		RelativePosition pos = new RelativePosition(x, y);

		this.pointIndex++;
		this.touchPoints[this.pointIndex] = pos;

		if (this.pointIndex == 3) {

			// move point 3
			this.touchPoints[2] = new RelativePosition(
					(this.touchPoints[1].posX + this.touchPoints[3].posX) / 2f,
					(this.touchPoints[1].posY + this.touchPoints[3].posY) / 2f
					);

			this.currentPath.moveTo(this.touchPoints[0].posX, this.touchPoints[0].posY);
			this.currentPath.quadTo(this.touchPoints[1].posX, this.touchPoints[1].posY, this.touchPoints[2].posX, this.touchPoints[2].posY);

			// Points are stored as start, end, control, the order in which Stroke.toPath reads
			// them back.
			this.currentStroke.addPoint(this.touchPoints[0]);
			this.currentStroke.addPoint(this.touchPoints[2]);
			this.currentStroke.addPoint(this.touchPoints[1]);

			// Starting the next segment at the midpoint keeps consecutive segments smoothly
			// joined.
			this.touchPoints[0] = this.touchPoints[2];
			this.touchPoints[1] = this.touchPoints[3];
			this.pointIndex = 1;
		}
	}

	private SizeD getCanvasSize() {		
		return new SizeD(this.canvas.getWidth(), this.canvas.getHeight());
	}

	private void startStroke(float x, float y) {
		if (this.cursorView != null) {
			this.cursorView.setVisibility(View.VISIBLE);
			// The cursor is sized to the brush and offset by half its size so it is centred on the
			// touch.
			this.cursorView.getLayoutParams().width = this.brush.size;
			this.cursorView.getLayoutParams().height = this.brush.size;
			this.cursorView.setTranslationX((float) (x - this.brush.size * 0.5));
			this.cursorView.setTranslationY((float) (y - this.brush.size * 0.5));
		}
		
		this.pointIndex = 0;
		this.touchPoints[0] = new RelativePosition(x, y);
		this.currentStroke = new Stroke();
		// Opacity from 0 to 1 becomes the alpha byte; for example, 0.5 gives 127.
		this.currentStroke.color = Color.argb((int)(this.brush.opacity * 255), 
				Color.red(this.brush.color),
				Color.green(this.brush.color),
				Color.blue(this.brush.color));
		this.currentStroke.width = this.brush.size;
		
		
		this.strokePaint.setColor(this.brush.color);
		this.strokePaint.setAlpha((int)(this.brush.opacity * 255));
		this.strokePaint.setStrokeWidth(this.brush.size / zoom);  
		
		// Eraser strokes are saved with a fully transparent colour, and that zero alpha is what
		// makes redraw use CLEAR for them later.
		if	(this.brush.type == Brush.BrushType.CABrushTypeEraser) {
			this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			this.currentStroke.color =  Color.argb(0, 0, 0, 0);
		} else {
			this.strokePaint.setXfermode(null); 
		}
		
		this.undoneStrokes.clear();
	}

	private void endStroke() {
		if (this.cursorView != null) {
			this.cursorView.setVisibility(View.GONE);
		}
		// A tap with no moves becomes a tiny curve from the point back to itself, with a control
		// point one pixel to the right, so the round cap leaves a dot.
		if (this.pointIndex == 0) {
			this.touchPoints[1] = new RelativePosition(this.touchPoints[0].posX  + 1, this.touchPoints[0].posY);
			this.currentPath.moveTo(this.touchPoints[0].posX, this.touchPoints[0].posY);
			this.currentPath.quadTo(this.touchPoints[1].posX, this.touchPoints[1].posY, this.touchPoints[0].posX, this.touchPoints[0].posY);

			this.currentStroke.addPoint(this.touchPoints[0]);
			this.currentStroke.addPoint(this.touchPoints[1]);
			this.currentStroke.addPoint(this.touchPoints[0]);
		} else if (this.currentPath.isEmpty()) {
			// One or two moves with no segment yet: draw from the start to the last touch.
			RelativePosition end = this.touchPoints[this.pointIndex];
			this.currentPath.moveTo(this.touchPoints[0].posX, this.touchPoints[0].posY);
			this.currentPath.quadTo(this.touchPoints[1].posX, this.touchPoints[1].posY, end.posX, end.posY);

			this.currentStroke.addPoint(this.touchPoints[0]);
			this.currentStroke.addPoint(end);
			this.currentStroke.addPoint(this.touchPoints[1]);
		}
		// Commits the finished path to the bitmap, then empties it so onDraw stops drawing it
		// live.
		this.canvas.drawPath(this.currentPath, this.strokePaint);
		this.currentPath.reset();

		this.strokes.add(this.currentStroke);

		UndoManager.getInstance().registerUndo(new Runnable() {
			@Override
			public void run() {
				undo();
			}					
		});
	}

	/**
	 * Appends to the current strokes without clearing them (restoreStrokes clears first). A null
	 * map adds nothing but still redraws.
	 */
	public void loadStrokes(PropertyMap map) {
		if (map != null) {
			DataArray strokeArray = (DataArray)map.getValue("strokes");
			for (int i = 0; i < strokeArray.count(); i++) {
				PropertyMap smap = (PropertyMap)strokeArray.getItem(i);
				Stroke stroke = new Stroke(smap, this.getCanvasSize());
				this.strokes.add(stroke);
			}
		}
		this.redraw();		
	}

	void clearCanvas()
	{
		// Only the bitmap and the live path are emptied; both stroke lists stay as they are.
		this.canvasBitmap.eraseColor(Color.TRANSPARENT);
		this.currentPath.reset();
		invalidate();
	}

	public PropertyMap toStrokeData() {
		PropertyMap map = new PropertyMap();
		DataArray strokeArray = new DataArray(this.strokes.size());
		for (int i = 0; i < this.strokes.size(); i++) {
			PropertyMap elem = this.strokes.get(i).toData(this.getCanvasSize());
			strokeArray.setItem(i, elem);
		}

		map.putValue("strokes", strokeArray);
		return map;
	}

	/**
	 * Replaces the whole drawing, including the redo history, with the strokes in the map.
	 */
	public void restoreStrokes(PropertyMap map) {
		this.undoneStrokes.clear();
		this.strokes.clear();
		this.clearCanvas();
		this.loadStrokes(map);			
	}

	/**
	 * Moves the newest undone stroke back, rebuilds the bitmap and registers an undo, so undo and
	 * redo keep alternating. Nothing happens when the redo list is empty.
	 */
	void redo() {
		if (this.undoneStrokes.isEmpty() == false) {
			this.clearCanvas();
			Stroke stroke = this.undoneStrokes.get(this.undoneStrokes.size() - 1);
			this.strokes.add(stroke);
			this.undoneStrokes.remove(stroke);
			this.redraw();

			UndoManager.getInstance().registerUndo(new Runnable() {
				@Override
				public void run() {
					undo();
				}					
			});
		}		
	}

	/**
	 * Returns the live canvas bitmap itself, so later drawing shows up in it.
	 */
	public Bitmap getThumbail() {
		return this.canvasBitmap;
	}

	/**
	 * The undo is registered before the move, with negated deltas; for example, a move of (15,-5)
	 * is undone by (-15,5).
	 */
	public void translateStrokes(final float dx, final float dy) {
		UndoManager.getInstance().registerUndo(new Runnable() {
			@Override
			public void run() {
				translateStrokes(dx*-1, dy*-1);
			}					
		});

		this.clearCanvas();			
		for (Stroke stroke : this.strokes) {
			stroke.translate(new RelativePosition(dx, dy));
		}
		this.redraw();		
	}


	/**
	 * Mirror of redo: moves the newest stroke to the undone list, rebuilds the bitmap and
	 * registers a redo.
	 */
	void undo() {
		if (this.strokes.isEmpty() == false) {
			this.clearCanvas();
			Stroke stroke = this.strokes.get(this.strokes.size() - 1);
			this.undoneStrokes.add(stroke);
			this.strokes.remove(stroke);
			this.redraw();

			UndoManager.getInstance().registerUndo(new Runnable() {
				@Override
				public void run() {
					redo();
				}					
			});
		}
	}	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws the committed strokes from the bitmap, then the stroke in progress on top.
		canvas.drawBitmap(this.canvasBitmap, 0,  0, this.bitmapPaint);
		canvas.drawPath(currentPath, this.strokePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false when disabled lets the event pass on. The move brush also hands gestures
		// to the base class instead of drawing.
		if (!this.isEnabled()) return false;
		
		if	(this.brush.type == Brush.BrushType.CABrushTypeMove) {
			return super.onTouchEvent(event);
		}


		float touchX = event.getX();
		float touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startStroke(touchX, touchY);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			continueStroke(touchX, touchY);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:			
			endStroke();
			invalidate();
			break;
		}
		// Claiming the down event is what keeps the move and up events coming to this view.
		return true;

	}

	public void setBrush(Brush brush) {
		this.brush = brush;
	}

	void setMaskingImage(Bitmap previousImage) {
		this.maskingImage = previousImage;
		this.redraw();
	}

}
