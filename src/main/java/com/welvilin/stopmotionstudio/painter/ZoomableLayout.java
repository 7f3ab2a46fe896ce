/*
 * A layout that turns touches into a pan offset and a pinch scale and reports them through
 * overridable hooks. onTouchDown fires at the start of a gesture, onTransform while it changes,
 * onTouchUp when it ends, and onDoubleTap for two releases close together. translateX and
 * translateY hold the running offset, and pivotX and pivotY hold the offset where the current drag
 * started; the pivot is updated on each release. animateTo and setTransform set the transform
 * directly, and animateTo also records an undo.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.DebugLog;
import app.core.UndoManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public abstract class ZoomableLayout extends RelativeLayout {
	
	private static int STATE_SINGLE = 1;
	private static int STATE_MULTI = 2;
	
	// transform
	protected float minScale= 0.1f;
	protected float maxScale = 5f;
	protected float defaultScale = 1f;
	/**
	 * Kept between minScale and maxScale during pinches; reset returns it to defaultScale.
	 */
	protected float scale = 1f;
	
	/**
	 * Set to single on the first finger and to multi on a second. It stays multi until the next
	 * first-finger down, so a one-finger drag after a pinch does not pan.
	 */
	private int touchState;
	private float touchOffsetX = 0f;
	private float touchOffsetY = 0f;
	private float translateX = 0f;
	private float translateY = 0f;
	private float pivotX = 0f;
	private float pivotY = 0f;
	private double lastPinchDistance;
	protected void reset() {
		this.translateX = 0f;
		this.translateY = 0f;
		this.pivotX = 0f;
		this.pivotY = 0f;
		this.scale = this.defaultScale;
		this.onTransform(this.translateX, this.translateY, this.scale);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public ZoomableLayout(Context context) {
		super(context);
		
		this.setupTouchHandler(context);
	}

	public ZoomableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setupTouchHandler(context);
	}
	
	protected void animateTo(float tx, float ty, float tscale) {
		final float prevTranslateX = this.translateX;
		final float prevTranslateY = this.translateY;
		final float prevScale = this.scale;
		
		// The undo calls animateTo with the old values, which in turn registers a return to the
		// new ones, so undo and redo alternate.
		UndoManager.getInstance().registerUndo(new Runnable() {			
			@Override
			public void run() {
				animateTo(prevTranslateX, prevTranslateY, prevScale);
			}
		});
		
		
		this.translateX = tx;
		this.translateY = ty;
		this.scale = tscale;
		this.pivotX = this.translateX;
		this.pivotY = this.translateY;
		
		this.onTransform(this.translateX, this.translateY, this.scale);
		// Calling onTouchUp lets subclasses commit the change as if a drag had ended.
		this.onTouchUp(this.translateX, this.translateY, this.scale);
				
	}		
	
	/**
	 * Directly sets the transformation.
	 */
	public void setTransform(float transformX, float transformY, float transformZoom, float rotation) {
		this.pivotX = transformX;
		this.pivotY = transformY;
		this.translateX = this.pivotX;
		this.translateY = this.pivotY;
		// A zoom of zero leaves the current scale unchanged.
		if	(transformZoom != 0f) {
			this.scale = transformZoom;
		}
		
		this.onTransform(transformX, transformY, this.scale);
	}								
	
	@SuppressLint("ClickableViewAccessibility")
	private void setupTouchHandler(Context context) {

	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!this.isEnabled()) return super.onTouchEvent(event);
		
		boolean handled = false;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			this.touchState = STATE_SINGLE;
			this.onTouchDown(this.translateX, this.translateY, this.scale);
			// Checked after onTouchDown, so a subclass can clear animated there to skip this undo.
			if	(this.animated) {
				final float startX = this.translateX;
				final float startY = this.translateY;
				final float startScale = this.scale;
				
				
				UndoManager.getInstance().registerUndo(new Runnable() {			
					@Override
					public void run() {
						animateTo(startX, startY, startScale);
					}
				});
			}			
			// Example: a pivot of (0,0) and a touch at (100,50) give an offset of (100,50); a move
			// to (130,70) then gives a translation of (30,20).
			this.touchOffsetX  =	event.getX() - this.pivotX;
			this.touchOffsetY  =	event.getY() - this.pivotY;
			// Zero marks the first pinch sample, which only records the distance.
			this.lastPinchDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			this.touchState = STATE_MULTI;
			this.lastPinchDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			this.pivotX =	this.translateX;
			this.pivotY =	this.translateY;
			break;
		case MotionEvent.ACTION_MOVE:
			if	(event.getPointerCount() == 2) {
				this.touchState = STATE_MULTI;

				double currentPinchDistance = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));				
				if (this.lastPinchDistance != 0) {
					// Scales by the change in finger distance; for example, going from 200 to 300
					// pixels multiplies the scale by 1.5. The result is then clamped to the range.
					this.scale = (float)(this.scale * (currentPinchDistance / this.lastPinchDistance));
				}
				
				this.lastPinchDistance = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
				this.scale = Math.max(this.minScale, Math.min(this.scale, this.maxScale));
				
			} else {
				if	(this.touchState == STATE_MULTI)
					break;
				
				this.translateX = event.getX() - this.touchOffsetX;
				this.translateY = event.getY() - this.touchOffsetY;
				// True once the finger has left its down position, so onTransform is not called
				// for a touch that has not moved.
				handled = Math.sqrt(Math.pow(event.getX() - (this.touchOffsetX + this.pivotX), 2) + Math.pow(event.getY() - (this.touchOffsetY + this.pivotY), 2)) > 0;
			}
			break;

		case MotionEvent.ACTION_UP:
			// The release point becomes the pivot, so the next drag continues from here.
			this.pivotX =	this.translateX;
			this.pivotY =	this.translateY;
			this.onTouchUp(this.pivotX, this.pivotY, this.scale);
		default:
			break;
		}		
		
		if	(event.getAction() == MotionEvent.ACTION_UP) {
			long tapTime = System.currentTimeMillis();	
			// A release within 300 ms of the previous one counts as a double tap. It returns early
			// and skips onTransform, and zeroing the time stops a third tap from counting again.
			if	((tapTime - this.lastTapTime) < 300) {
				DebugLog.logDebug("onDoubleTap: " + event.toString());
				this.onDoubleTap();
				this.lastTapTime = 0;
				return true;
			} else {
				this.lastTapTime = tapTime;
			}
			
		}
		
		
		if ((this.touchState == STATE_SINGLE && handled) || this.touchState == STATE_MULTI) {			
			this.onTransform(this.translateX, this.translateY, this.scale);
		} 								
		return true;
	}
	
	long	lastTapTime = 0;
	
	protected void onTouchDown(float x, float y, float scale) {		
	}
	
	protected void onTouchUp(float x, float y, float scale) {
	}
	
	protected void onDoubleTap() {
		
	}
	
	protected void onTransform(float x, float y, float scale) {
		
	}

	protected boolean animated = true;
}
