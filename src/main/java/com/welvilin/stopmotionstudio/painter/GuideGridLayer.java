/*
 * Shows a guide grid as a full-size image on the layer: count minus one evenly spaced vertical and
 * horizontal lines on a transparent bitmap. The bitmap is redrawn whenever the count or color
 * changes or a state is applied, at a resolution chosen by refreshGrid. Count and color are saved
 * in a PropertyMap, with the color stored as a component map rather than a hex string. renderGrid
 * is public and is also used for thumbnails and previews.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.SizeD;

import data.DataFloat;
import data.PropertyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GuideGridLayer extends PainterLayer {

    private final ImageView imageView;
    private int rowsAndColumns;
    private String color;
    private Bitmap cachedThumbnail;

    public GuideGridLayer(Context context, SizeD size) {
        super(context, size);

        imageView = new ImageView(context);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        // CENTER_CROP scales the fixed-size grid bitmap to cover the layer, keeping lines evenly
        // spaced in proportion.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setEnabled(false);
        this.addView(imageView);

        this.applyDefaults();
        this.completeSetup();
    }

    private void refreshGrid() {
        // Picks 1920 by 1080, or 1280 by 720 without full HD support. Below API level 26 it uses
        // 640 by 360 regardless of the full HD check.
        SizeD size = new SizeD(1920, 1080);
        if (!DeviceInfo.isFullHdSupported()) {
            size = new SizeD(1280, 720);
        }
        if (Build.VERSION.SDK_INT < 26) {
            size = new SizeD(640, 360);
        }

        Bitmap bitmap = this.renderGrid(rowsAndColumns, size, this.color, "#00000000", 2.0f);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void applyDefaults() {
        super.applyDefaults();

        color = "#ffffff";
        rowsAndColumns = 3;
        this.refreshGrid();
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.GuideGrid;
    }

    public int getRowsAndColumns() {
        return rowsAndColumns;
    }

    @Override
    public Bitmap getThumbnail() {
        // Rendered once as white lines on black at 200 by 200 with the count at that moment, then
        // returned as is.
        if (cachedThumbnail == null) {
            SizeD size = new SizeD(200, 200);
            cachedThumbnail = this.renderGrid(rowsAndColumns, size, "#FFFFFF", "#000000", 2.0f);
        }
        return cachedThumbnail;
    }

    @Override
    public boolean supportsRotation() {
        return false;
    }

    @Override
    public PropertyMap saveState() {
        PropertyMap map = super.saveState();
        map.put("grid-rows", rowsAndColumns);
        PropertyMap rgba = ColorUtils.toColorMap(Color.parseColor(this.color));
        map.putArray("grid-color", rgba);
        return map;
    }

    @Override
    public void applyState(PropertyMap state) {
        super.applyState(state);
        if (state.contains("grid-rows")) {
            // The count is stored as a DataFloat and read back as an int.
            DataFloat rows = (DataFloat) state.get("grid-rows");
            if (rows != null) {
                this.rowsAndColumns = rows.getInt();
            }
        }
        if (state.contains("grid-color")) {
            this.color = ColorUtils.toHexString(ColorUtils.toArgb((PropertyMap) state.get("grid-color")));
        }
        this.refreshGrid();
    }

    public Bitmap renderGrid(int count, SizeD size, String lineColor, String backgroundColor, float strokeWidth) {

        DebugLog.logDebugFormat("Render %f:%f", size.getWidth(), size.getHeight());

        Bitmap bitmap = Bitmap.createBitmap((int) size.getWidth(), (int) size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas gridCanvas = new Canvas(bitmap);

        Paint strokePaint = new Paint();
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(backgroundColor));
        paint.setStyle(Paint.Style.FILL);
        gridCanvas.drawPaint(paint);

        strokePaint.setColor(Color.parseColor(lineColor));
        strokePaint.setStrokeWidth(strokeWidth);

        // Columns
        float pixels = (int) size.getWidth() / (float) count;
        // count cells need count minus one interior lines. With count 3 and width 1920, lines fall
        // at 640 and 1280. A count of 1 or less draws no lines.
        for (int i = 1; i < count; i++) {
            float x = pixels * i;
            gridCanvas.drawLine(x, 0, x, (int) size.getHeight(), strokePaint);
        }

        // Rows
        pixels = (int) size.getHeight() / (float) count;
        for (int i = 1; i < count; i++) {
            float y = pixels * i;
            gridCanvas.drawLine(0, y, (int) size.getWidth(), y, strokePaint);
        }
        return bitmap;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
        this.refreshGrid();
    }

    public void setRowsAndColumns(int rowsAndColumns) {
        this.rowsAndColumns = rowsAndColumns;
        this.refreshGrid();
    }
}
