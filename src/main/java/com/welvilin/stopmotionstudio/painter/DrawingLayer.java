/*
 * A painter layer holding one DrawingView for freehand strokes, plus a brush-cursor image that the
 * view moves while drawing. A pan from the zoomable parent is shown live by offsetting the drawing
 * view. On release the pan is written into the stroke coordinates, so the layer never stays
 * translated. Saving, restoring, thumbnails, brush changes and the masking image all go through to
 * the drawing view.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;

import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;

public class DrawingLayer extends PainterLayer {

	private DrawingView drawingView;
	/**
	 * Holds the parent's translation at touch down, as touchStartPoint also does; the drag delta
	 * is measured from it.
	 */
	float touchStartX;
	float touchStartY;
	RelativePosition touchStartPoint;

	public DrawingLayer(Context context, SizeD size) {
		super(context, size);

		this.drawingView = new DrawingView(context, size);
		this.drawingView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		this.addView(this.drawingView);


		// The cursor image starts hidden; the drawing view shows it, sizes it and moves it while a
		// stroke is in progress.
		ImageView cursorView = new ImageView(context);
		cursorView.setImageResource(R.drawable.brush_painter);
		cursorView.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		cursorView.setVisibility(View.GONE);
		this.addView(cursorView);
		this.drawingView.cursorView = cursorView;

		this.completeSetup();
	}

	@Override
	protected void onTouchDown(float x, float y, float scale) {
		// onTouchDown clears this before the parent checks animated, so the parent registers no
		// undo for the drag; translateStrokes registers its own undo on release.
		this.animated = false;
		this.touchStartPoint = new RelativePosition(x, y);
		this.touchStartX = x;
		this.touchStartY = y;
	}

	@Override
	protected void onTransform(float x, float y, float scale) {
		// x and y are the parent's running translation, not the finger position. For example, a
		// start of (0,0) and x of 40 shift the view 40 pixels right.
		float tx = x - this.touchStartPoint.posX;
		float ty = y - this.touchStartPoint.posY;
		this.drawingView.setTranslationX(tx);
		this.drawingView.setTranslationY(ty);
	}

	@Override
	protected void onTouchUp(float x, float y, float scale) {
		// Writes the drag into the strokes and then zeroes the view offset; otherwise the drawing
		// would appear moved twice.
		float dx = x - this.touchStartX;
		float dy = y - this.touchStartY;
		this.drawingView.translateStrokes(dx, dy);
		this.drawingView.setTranslationX(0.0f);
		this.drawingView.setTranslationY(0.0f);
		this.animated = true;
	}

	
	@Override
	public LayerType getPainterLayerType() {
		return LayerType.Drawing;
	}

	@Override
	public Bitmap getThumbnail() {
		return this.drawingView.getThumbail();
	}

	@Override
	public void loadState(PropertyMap map) {
		this.drawingView.loadStrokes(map);
	}

	@Override
	public PropertyMap saveState() {
		PropertyMap map = super.saveState();
		map.putAll(this.drawingView.toStrokeData());
		return map;
	}

	@Override
	public void applyState(PropertyMap map) {
		super.applyState(map);
		this.drawingView.restoreStrokes(map);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if	(this.drawingView.brush.type != Brush.BrushType.CABrushTypeMove) {
			return super.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
	
	public void setBrush(Brush brush) {
		this.drawingView.setBrush(brush);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.drawingView.setEnabled(enabled);
	}

	
	void setMaskingImage(Bitmap previousImage) {
		this.drawingView.setMaskingImage(previousImage);
	}
	
}
