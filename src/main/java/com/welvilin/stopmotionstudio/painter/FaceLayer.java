/*
 * Draws a composite face from up to four asset images (eyes, mouth, a facial feature and
 * eyeglasses) into one 500 by 500 bitmap. The bitmap is shown in an image view inside a full-size
 * container. Translation, scale and in-plane rotation are applied to the container, while the
 * sideways turn from setXRotation is applied to the image view inside it, so the two combine.
 * saveState and applyState convert between these view properties and a PropertyMap holding a
 * relative center, a doubled scale, an angle in radians and the image names. Every change of an
 * image name re-renders the bitmap.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.DebugLog;
import app.core.FileManager;
import app.core.SizeD;

import data.DataArray;
import data.DataFloat;
import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FaceLayer extends PainterLayer {

    /**
     * Layer size used to convert between the stored relative center and pixel translations, and as
     * the width fallback in setXRotation.
     */
    private SizeD faceSize;
    private float xRotation;
    private String mouthImageName;
    private String eyeImageName;
    private String facialFeatureImageName;
    private String eyeGlassImageName;
    /**
     * The most recently rendered face, also returned as the thumbnail.
     */
    private Bitmap faceBitmap;
    private ImageView faceImageView;
    /**
     * Holds the image view and carries the layer's translation, scale and rotation.
     */
    RelativeLayout faceContainer;

    public FaceLayer(Context context, SizeD size) {
        super(context, size);

        faceSize = size;
        mouthImageName = "mouth_01.png";
        eyeImageName = "eyes_01.png";

        faceContainer = new RelativeLayout(context);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        faceContainer.setLayoutParams(lp);

        // Create the image view.
        faceImageView = new ImageView(context);
        ViewGroup.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        faceImageView.setLayoutParams(lp2);
        // CENTER shows the 500 by 500 bitmap at its own pixel size without stretching it to the
        // view.
        faceImageView.setScaleType(ImageView.ScaleType.CENTER);
        faceImageView.setEnabled(false);
        faceContainer.addView(faceImageView);
        this.addView(faceContainer);

        this.renderFace();
        this.completeSetup();
    }

    private void renderFace() {
        // With neither eyes nor mouth set nothing is rendered, and the previous bitmap stays in
        // place.
        if (mouthImageName == null && eyeImageName == null) {
            return;
        }
        // A fresh bitmap each time, so features cleared to null disappear. Each feature is loaded
        // at 500 by 250. Eyes and eyeglasses are drawn at y 25, and mouth and facial feature at y
        // 225. Draw order sets stacking, so eyeglasses land over the eyes and the facial feature
        // over the mouth. Assets that fail to load are skipped.
        faceBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas faceCanvas = new Canvas(faceBitmap);

        if (eyeImageName != null) {
            Bitmap bitmap = FileManager.getInstance().loadAssetBitmap(eyeImageName, new SizeD(500, 250));
            if (bitmap != null) faceCanvas.drawBitmap(bitmap, 0, 25, paint);
        }

        if (mouthImageName != null) {
            Bitmap bitmap = FileManager.getInstance().loadAssetBitmap(mouthImageName, new SizeD(500, 250));
            if (bitmap != null) faceCanvas.drawBitmap(bitmap, 0, 225, paint);
        }

        if (facialFeatureImageName != null) {
            Bitmap bitmap = FileManager.getInstance().loadAssetBitmap(facialFeatureImageName, new SizeD(500, 250));
            if (bitmap != null) faceCanvas.drawBitmap(bitmap, 0, 225, paint);
        }

        if (eyeGlassImageName != null) {
            Bitmap bitmap = FileManager.getInstance().loadAssetBitmap(eyeGlassImageName, new SizeD(500, 250));
            if (bitmap != null) faceCanvas.drawBitmap(bitmap, 0, 25, paint);
        }

        faceImageView.setImageBitmap(faceBitmap);
    }

    @Override
    protected void onTransform(float x, float y, float scale) {
        // Moves and scales only the container, leaving the image view's rotationY and translationX
        // from setXRotation as they are.
        this.faceContainer.setTranslationX(x);
        this.faceContainer.setTranslationY(y);
        this.faceContainer.setScaleX(scale);
        this.faceContainer.setScaleY(scale);
    }

    @Override
    public float getAngle() {
        return this.faceContainer.getRotation();
    }

    public String getEyeGlassImageName() {
        return this.eyeGlassImageName;
    }

    public String getEyeImageName() {
        return this.eyeImageName;
    }

    public String getFacialFeatureImageName() {
        return this.facialFeatureImageName;
    }

    public String getMouthImageName() {
        return this.mouthImageName;
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.Face3D;
    }

    @Override
    public Bitmap getThumbnail() {
        return this.faceBitmap;
    }

    public float getXRotation() {
        return xRotation;
    }

    @Override
    public void loadState(PropertyMap state) {
        this.applyState(state);
    }

    @Override
    public PropertyMap saveState() {
        PropertyMap rval = super.saveState();

        // Stores the center rather than the corner: translation plus half the layer size. Width
        // and height are written as 1, the scale is doubled and the rotation is converted from
        // degrees to radians. applyState undoes the doubling and the conversion.
        RelativePosition rpoint = new RelativePosition(this.faceContainer.getTranslationX() + (float) faceSize.getWidth() * 0.5f, this.faceContainer.getTranslationY() + (float) faceSize.getHeight() * 0.5f);
        DataArray rpos = rpoint.toRelativePoint(faceSize);
        rval.putArray("center", rpos);
        Integer w = 1;
        rval.put("width", w);
        rval.put("height", w);
        rval.put("scale", (float) this.faceContainer.getScaleX() * 2.0f);
        float i = (float) (this.faceContainer.getRotation() * Math.PI / 180.0f);
        rval.put("angle", i);

        rval.put("faceimage-xAngle", this.xRotation);
        rval.put("faceimage-mouth", this.mouthImageName);
        rval.put("faceimage-eyes", this.eyeImageName);
        if (this.eyeGlassImageName != null) {
            rval.put("faceimage-eyeglasses", this.eyeGlassImageName);
        }
        if (this.facialFeatureImageName != null) {
            rval.put("faceimage-facialfeature", this.facialFeatureImageName);
        }
        return rval;
    }

    @Override
    public void applyState(PropertyMap state) {
        super.applyState(state);

        // set the center of the transform of the layer
        float x = 0.0f;
        float y = 0.0f;
        // Maps a relative center to a translation from the middle. With width 400, a stored x of
        // 0.75 gives (0.75 - 0.5) * 400 = 100 pixels. Without a center the layer stays centered.
        if (state.contains("center")) {
            DataArray centerAr = (DataArray) state.getValue("center");
            float xr = ((DataFloat) centerAr.getItem(0)).getFloat();
            float yr = ((DataFloat) centerAr.getItem(1)).getFloat();
            x = ((float) xr - 0.5f) * (float) faceSize.getWidth();
            y = ((float) yr - 0.5f) * (float) faceSize.getHeight();
        }

        // set the scale factor if a scale is defined in the state
        float scale = 1.0f;
        if (state.contains("scale")) {
            float s = ((DataFloat) state.get("scale")).getFloat();
            // Stored scale is twice the container scale, so a stored 2.0 gives 1.0.
            scale = s * 0.5f;
        }
        // apply the new transform
        this.setTransform(x, y, scale, 0.0f);

        // apply the angle defined in the containing state of the layer... if it exists
        if (state.contains("angle")) {
            // set the rotation angle from argument
            float angle = ((DataFloat) state.get("angle")).getFloat();
            // Stored angle is in radians while view rotation is in degrees, so 1.5708 becomes
            // about 90.
            angle = (float) (angle * (180.0 / Math.PI));
            this.faceContainer.setRotation(angle);
        }
        // set the images used in the composite face
        this.mouthImageName = state.getValue("faceimage-mouth").toString();
        this.eyeImageName = state.getValue("faceimage-eyes").toString();
        if (state.contains("faceimage-eyeglasses")) {
            this.eyeGlassImageName = state.getValue("faceimage-eyeglasses").toString();
        }
        if (state.contains("faceimage-facialfeature")) {
            this.facialFeatureImageName = state.getValue("faceimage-facialfeature").toString();
        }
        // Rendered once after all four names are set, so one bitmap reflects the whole state.
        this.renderFace();

        // set the facial rotation
        if (state.contains("faceimage-xAngle")) {
            this.xRotation = ((DataFloat) state.get("faceimage-xAngle")).getFloat();
            this.setXRotation(this.xRotation);
        }
    }

    @Override
    public void setAngle(float angle) {
        this.faceContainer.setRotation(angle);
    }

    public void setEyeGlassImageName(String eyeGlassImageName) {
        this.eyeGlassImageName = eyeGlassImageName;
        this.renderFace();
    }

    public void setEyeImageName(String eyeImageName) {
        this.eyeImageName = eyeImageName;
        this.renderFace();
    }

    public void setFacialFeatureImageName(String facialFeatureImageName) {
        this.facialFeatureImageName = facialFeatureImageName;
        this.renderFace();
    }

    public void setMouthImageName(String mouthImageName) {
        this.mouthImageName = mouthImageName;
        this.renderFace();
    }

    /**
     * Turns the face image about its vertical axis by the given degrees. It also shifts the image
     * sideways by the layer scale times the angle in radians times half the image width, using the
     * layer width until the view is laid out. For 30 degrees, width 500 and scale 1, the shift is
     * 0.5236 * 500 / 2, about 131 pixels.
     */
    public void setXRotation(float xRotation) {
        this.xRotation = xRotation;
        this.faceImageView.setRotationY(xRotation);
        float fX = (float) (xRotation * Math.PI / 180.0f);
        int w = this.faceImageView.getWidth() > 0 ? this.faceImageView.getWidth() : (int) this.faceSize.getWidth();
        this.faceImageView.setTranslationX(this.faceContainer.getScaleX() * fX * w / 2.0f);
        DebugLog.logDebugFormat("scale: %f  wi: %d ang: %f", this.faceContainer.getScaleX(), w, fX);
    }
}
