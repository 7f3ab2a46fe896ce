/*
 * Holds the state and behaviour shared by all layers. saveState writes the type, opacity, hidden
 * flag and vertical alignment as plist values. applyState reads back only the keys that are
 * present, and subclasses call super first and then handle their own keys. The property queries
 * default to a plain editable layer, and guide and image layers override them. onTouchEvent uses
 * two of these queries to decide whether a gesture reaches ZoomableLayout.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;

import data.DataFloat;
import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every painter and guide layer: a full-canvas view whose child order in the layer
 * container is its z-order. Subclasses add their own keys to the state through the template
 * methods saveState / applyState / loadState / applyDefaults / completeSetup.
 */
public abstract class PainterLayer extends ZoomableLayout {

	/**
	 * Stored as ordinal under "layer-type": the order is part of the file format.
	 */
	public enum LayerType {
		Shape,
		Text,
		Drawing,
		Background,
		Image,
		Face3D,
		GuideTVSafe,
		GuideLevel,
		CameraInfo,
		GuideGrid,
		GuideMediaImage,
		GuideMediaVideo,
		GuideCurve
	}

	public enum VerticalAlignment {
		None,
		Center,
		Top,
		Botton
	}

	protected SizeD layerSize;
	private VerticalAlignment verticalAlignment = VerticalAlignment.None;

	public PainterLayer(Context context, SizeD size) {
		super(context);
		this.layerSize = size;
	}

	public abstract LayerType getPainterLayerType();

	public abstract Bitmap getThumbnail();

	// MARK: State

	public PropertyMap saveState() {
		PropertyMap map = new PropertyMap();
		map.put("layer-type", this.getPainterLayerType().ordinal());
		map.put("layer-opacity", this.getAlpha());
		// The hidden flag is stored as a boolean, which PropertyMap wraps into a DataFloat, and
		// applyState reads it back with boolValue.
		map.put("layer-hidden", this.getVisibility() != View.VISIBLE);
		map.put("vertical-alignment", this.verticalAlignment.ordinal());
		return map;
	}

	public void applyState(PropertyMap map) {
		if (map.containsKey("layer-opacity")) {
			// Each key is optional: a missing key keeps the current value rather than resetting
			// it; applyDefaults is the call that resets.
			this.setAlpha(((DataFloat) map.get("layer-opacity")).floatValue());
		}
		if (map.containsKey("layer-hidden")) {
			// Hidden maps to INVISIBLE, which keeps the view's space, and saveState treats any
			// state other than VISIBLE as hidden.
			this.setVisibility(((DataFloat) map.get("layer-hidden")).boolValue() ? View.INVISIBLE : View.VISIBLE);
		}
		if (map.containsKey("vertical-alignment")) {
			// The stored integer indexes VerticalAlignment.values(), so a value outside 0 to 3
			// throws ArrayIndexOutOfBoundsException.
			this.setVerticalAlignment(VerticalAlignment.values()[((DataFloat) map.get("vertical-alignment")).intValue()]);
		}
	}

	/**
	 * Entry for pasted state.
	 */
	public void loadState(PropertyMap map) {
		this.applyState(map);
	}

	public void applyDefaults() {
		this.setAlpha(1.0f);
		this.setVisibility(View.VISIBLE);
		this.setVerticalAlignment(VerticalAlignment.None);
	}

	/**
	 * Called last by subclass constructors.
	 */
	protected void completeSetup() {
		// Layout params a caller has already set are kept; the layer only fills its parent when it
		// has none.
		if (this.getLayoutParams() == null) {
			this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	// MARK: Properties

	public String getColor() {
		return null;
	}

	public void setColor(String color) {
	}

	public float getAngle() {
		return this.getRotation();
	}

	public void setAngle(float angle) {
		this.setRotation(angle);
	}

	public VerticalAlignment getVerticalAlignment() {
		return this.verticalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		// The hook fires on every call, even when the alignment is unchanged, and that includes
		// calls from applyDefaults.
		this.onVerticalAlignmentChanged();
	}

	protected void onVerticalAlignmentChanged() {
	}

	public boolean isInteractive() {
		return true;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isFullLayer() {
		return false;
	}

	public boolean supportsRotation() {
		return true;
	}

	public boolean isTimelineLayer() {
		return true;
	}

	public boolean isVideoLayer() {
		return false;
	}

	/**
	 * An image layer's bitmap is not part of its state, so it cannot be copied or deleted.
	 */
	public boolean isCopyable() {
		return this.getPainterLayerType() != LayerType.Image;
	}

	public boolean isDeletable() {
		return this.getPainterLayerType() != LayerType.Image;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false hands the touch to the views below, so non-interactive or locked layers
		// never start a gesture.
		if (!this.isInteractive() || this.isLocked()) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
