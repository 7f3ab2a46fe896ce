/*
 * A full-size, locked layer whose content is held in one string: either the name of a bitmap asset
 * or a color string. setImageBackgroundName resolves that string by first trying to load an asset
 * at the device's recommended resolution and then falling back to parsing it as a color. saveState
 * writes a string that starts with "#" as a color map and any other string as an image name.
 * applyState reads either key back into the string and resolves it again.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import data.PropertyMap;

public class BackgroundLayer extends ImageLayer {
    // MARK: Campos...
    private String backgroundValue;

    // Constructor.
    public BackgroundLayer(Context context, SizeD parent) {
        super(context, parent);
        // Starts on the same default color that saveState falls back to when no value is set.
        this.setImageBackgroundName("#e44913");
        this.applyDefaults();
    }

    // MARK: PLayer overrides
    @Override
    public PainterLayer.LayerType getPainterLayerType() {
        return PainterLayer.LayerType.Background;
    }

    // Obtener la imagen del layer.
    @Override
    public Bitmap getThumbnail() {
        // When the parent returns a thumbnail it is used as is; otherwise, if a value is set, a
        // 160x160 tile filled with the color is painted below.
        Bitmap th = super.getThumbnail();
        if (th != null) {
            return th;
        }
        if (this.backgroundValue != null) {
            // Miniatura con el color de fondo.
            th = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(th);
            Paint paint = new Paint();
            try {
                paint.setColor(Color.parseColor(this.backgroundValue));
            } catch (IllegalArgumentException e) {
                // For an unparsable value the rectangle is still drawn, using the Paint's default
                // color.
                DebugLog.logErrorFormat("Unknown color: %s", this.backgroundValue);
            }
            canvas.drawRect(0.0f, 0.0f, th.getWidth(), th.getHeight(), paint);
        }

        // Sin imagen si no hay valor.
        return th;
    }

    @Override
    public boolean isFullLayer() {
        return true;
    }

    @Override
    public void loadState(PropertyMap state) {
        // State is restored only through applyState.
        this.applyState(state);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    // Recuperar el valor.
    @Override
    public PropertyMap saveState() {
        PropertyMap map = super.saveState();
        // A null value is replaced and also stored in the field, so saving changes the layer's own
        // state to the default color string.
        if (this.backgroundValue == null) {
            this.backgroundValue = "#e44913";
        }
        if (this.backgroundValue.startsWith("#")) {
            PropertyMap md = ColorUtils.toColorMap(Color.parseColor(this.backgroundValue));
            map.putObject("background-color", md);
        } else {
            map.putString("image", this.backgroundValue);
        }
        return map;
    }

    // Configurar valores.
    @Override
    public void applyState(PropertyMap map) {
        super.applyState(map);
        // Both keys are checked in turn. If a map holds both, the color is applied last and wins:
        // an image "x" plus a color map leaves backgroundValue as the color's hex string.
        if (map.containsKey("image")) {
            this.backgroundValue = map.get("image").toString();
            this.setImageBackgroundName(this.backgroundValue);
        }
        if (map.containsKey("background-color")) {
            PropertyMap cdata = (PropertyMap) map.get("background-color");
            int iColor = ColorUtils.toArgb(cdata);
            this.backgroundValue = ColorUtils.toHexString(iColor);
            this.setImageBackgroundName(this.backgroundValue);
        }
    }

    // MARK: Metodos
    // Configurar la imagen de fondo.
    public void setImageBackgroundName(String imageName) {
        this.backgroundValue = imageName;
        SizeD mSize = DeviceInfo.getRecommendedResolution();
        Bitmap bmp = FileManager.getInstance().loadAssetBitmap(imageName, mSize);
        // An asset hit takes priority over color parsing, so a name that is both an asset and a
        // valid color is shown as the image.
        if (bmp != null) {
            this.setImage(bmp);
            this.setImageBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setImage(null);
            // If parsing fails, the exception is logged, the image stays cleared and the earlier
            // background color is left unchanged.
            try {
                this.setImageBackgroundColor(Color.parseColor(imageName));
            }
            catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }
    }

    // End.
}
