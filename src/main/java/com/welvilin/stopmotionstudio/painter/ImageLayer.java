/*
 * Shows one bitmap in a full-size ImageView and stores that view's position, scale and rotation as
 * layer state. Gestures reach onTransform, which moves and scales the image view unless the layer
 * is locked or full. saveState turns the view's offset from the layer centre into a relative point
 * and its rotation into radians. applyState does the reverse before calling setTransform. The
 * MediaSource methods do nothing here.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.SizeD;

import data.DataArray;
import data.DataFloat;
import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Layer showing one bitmap. The bitmap is never part of the state: its owner sets it (frame
 * image, media name, background name). Full layers crop to fill and ignore gestures.
 */
public class ImageLayer extends PainterLayer implements MediaSource {

	protected Bitmap image;
	protected ImageView imageView;

	public ImageLayer(Context context, SizeD size) {
		super(context, size);
		this.imageView = new ImageView(context);
		this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.imageView.setEnabled(false);
		this.addView(this.imageView);
	}

	public void setImage(Bitmap image) {
		this.image = image;
		// isFullLayer is checked on each setImage call, so the scale type follows the layer's
		// answer at that moment rather than at construction.
		this.imageView.setScaleType(this.isFullLayer() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
		this.imageView.setImageBitmap(image);
	}

	public void setImageBackgroundColor(int color) {
		this.imageView.setBackgroundColor(color);
	}

	@Override
	public LayerType getPainterLayerType() {
		return LayerType.Image;
	}

	@Override
	public Bitmap getThumbnail() {
		return this.image;
	}

	@Override
	protected void onTransform(float x, float y, float scale) {
		// Locked and full layers ignore the gesture entirely, and the image stays where it is.
		if (this.isLocked() || this.isFullLayer()) {
			return;
		}
		this.imageView.setTranslationX(x);
		this.imageView.setTranslationY(y);
		this.imageView.setScaleX(scale);
		this.imageView.setScaleY(scale);
	}

	@Override
	public float getAngle() {
		return this.imageView.getRotation();
	}

	@Override
	public void setAngle(float angle) {
		this.imageView.setRotation(angle);
	}

	@Override
	public PropertyMap saveState() {
		PropertyMap map = super.saveState();
		// Translation is an offset from the layer centre, so adding half the layer size gives the
		// image centre in layer pixels. For example, a 1000-wide layer with translationX 100 gives
		// x 600.
		RelativePosition center = new RelativePosition(this.imageView.getTranslationX() + (float) this.layerSize.getWidth() * 0.5f,
				this.imageView.getTranslationY() + (float) this.layerSize.getHeight() * 0.5f);
		map.put("center", center.toRelativePoint(this.layerSize));
		// Only scaleX is saved, since onTransform always sets both axes to the same value.
		map.put("scale", this.imageView.getScaleX());
		// The angle is saved in radians, so 90 degrees is stored as about 1.571.
		map.put("angle", (float) (this.imageView.getRotation() * Math.PI / 180.0));
		return map;
	}

	@Override
	public void applyState(PropertyMap map) {
		super.applyState(map);
		float x = 0f;
		float y = 0f;
		float scale = 1f;
		if (map.containsKey("center")) {
			DataArray center = (DataArray) map.get("center");
			// This inverts saveState: a relative x of 0.6 on a 1000-wide layer gives a translation
			// of (0.6 - 0.5) * 1000 = 100. Missing keys leave the image centred at scale 1.
			x = (((DataFloat) center.objectAtIndex(0)).floatValue() - 0.5f) * (float) this.layerSize.getWidth();
			y = (((DataFloat) center.objectAtIndex(1)).floatValue() - 0.5f) * (float) this.layerSize.getHeight();
		}
		if (map.containsKey("scale")) {
			scale = ((DataFloat) map.get("scale")).floatValue();
		}
		// The stored angle is applied after setTransform, so it is the last value written to the
		// image view's rotation.
		this.setTransform(x, y, scale, 0f);
		if (map.containsKey("angle")) {
			this.imageView.setRotation((float) (((DataFloat) map.get("angle")).floatValue() * 180.0 / Math.PI));
		}
	}

	// MARK: MediaSource

	@Override
	public String getSupportedMimeType() {
		// This returns null and setMediaWithName does nothing, so the bitmap only ever arrives
		// through setImage.
		return null;
	}

	@Override
	public String getMediaName() {
		return null;
	}

	@Override
	public void setMediaWithName(String name) {
	}
}
