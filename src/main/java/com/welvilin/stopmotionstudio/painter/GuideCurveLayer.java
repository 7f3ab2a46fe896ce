package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.SizeD;
import data.DataArray;
import data.DataFloat;
import data.PropertyMap;
import app.motion.MotionPathLayout;
import app.motion.TimingCurve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A guide curve layer that allows the user to draw a motion curve on the painter.
 */
public class GuideCurveLayer extends PainterLayer {

    // MARK: Local variables.

    /** Line color of the curve. */
    private String lineColor;

    /** Number of frames between the guides. */
    private int increments;

    /** Opacity of the curve. */
    private float opacity;

    /** The type of timing curve to use to interpolate between frames. */
    private TimingCurve.Timing timing;

    /** The size of the drawing canvas. */
    private SizeD canvasSize;

    /** The curve view. */
    private MotionPathLayout curveView;


    // MARK: Setup drawing.


    @Override
    public LayerType getPainterLayerType() {
        return LayerType.GuideCurve;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public void applyDefaults() {
        // Call super.
        super.applyDefaults();
        setLineColor("#3498db");
        setIncrements(10);
        setAlpha(1.0f);
        setTiming(TimingCurve.Timing.Linear);
    }

    @Override
    public PropertyMap saveState(){
        // Call super.
        PropertyMap propertyMap = super.saveState();

        // Save line color.
        int lineColorValue = Color.parseColor(this.lineColor);
        PropertyMap lineColorMap = ColorUtils.toColorMap(lineColorValue);
        propertyMap.setValue("path-color", lineColorMap);

        // Save alpha
        propertyMap.setNumber("path-opacity", this.opacity);

        // Save increments
        propertyMap.setNumber("guide-increments", this.increments);

        // Save timing.
        propertyMap.setNumber("guide-timing", this.timing.ordinal());

        // Save points.
        List<RelativePosition> points = curveView.getPathPoints();
        DataArray pointsMapArray= new DataArray(points.size());
        for (int index = 0; index < points.size(); index++) {

            RelativePosition p = points.get( index );
            // Points are stored as fractions of the canvas so the path scales with it. For
            // example, (500, 250) on a 1000×500 canvas is saved as (0.5, 0.5).
            RelativePosition matrixP = new RelativePosition( (float) ( p.posX / canvasSize.getWidth() ), (float) ( p.posY / canvasSize.getHeight() ) );

            DataArray pointMapArray = new DataArray(2);
            pointMapArray.setItem(0, matrixP.posX);
            pointMapArray.setItem(1, matrixP.posY);

            pointsMapArray.setItem(index, pointMapArray);
        }
        propertyMap.setValue("points", pointsMapArray);

        // Done.
        return propertyMap;
    }



    @Override
    public void applyState(PropertyMap propertyMap) {

        // Call super.
        super.applyState(propertyMap);

        // Restore line color.
        if (propertyMap.hasKey("path-color")) {
            PropertyMap lineColorMap = (PropertyMap)propertyMap.get("path-color");
            if (lineColorMap != null) {
                // The stored color goes through an ARGB int and back to a hex string, so the field
                // always holds the form toHexString produces.
                int lineColor = ColorUtils.toArgb( lineColorMap );
                this.lineColor = ColorUtils.toHexString( lineColor );
            }
        }

        // Restore alpha
        if (propertyMap.hasKey("path-opacity")) {
            DataFloat opacityVal = (DataFloat)propertyMap.get("path-opacity");
            if (opacityVal != null) {
                this.opacity = opacityVal.floatValue();
            }
        }

        // Restore increments.
        if (propertyMap.hasKey("guide-increments")) {
            // Numbers are read back as DataFloat even though saved from an int, and intValue
            // truncates any fraction.
            DataFloat incrementsVal = (DataFloat)propertyMap.get("guide-increments");
            if (incrementsVal != null) {
                this.increments = incrementsVal.intValue();
            }
        }

        // Restore timing.
        if (propertyMap.hasKey("guide-timing")) {
            DataFloat timingVal = (DataFloat)propertyMap.get("guide-timing");
            if (timingVal != null) {
                // Timing is stored as the enum ordinal, so reordering TimingCurve.Timing changes
                // what saved values mean. An ordinal outside the enum throws
                // ArrayIndexOutOfBoundsException.
                this.timing = TimingCurve.Timing.values()[timingVal.intValue()];
            }
        }

        // Restore the points.
        List<RelativePosition> points = new ArrayList();
        // The path is replaced only when "points" is present. Without it the current path stays,
        // while a present but null array clears it.
        if (propertyMap.hasKey("points")) {

            DataArray pointsMapArray = (DataArray)propertyMap.get("points");
            if (pointsMapArray != null) {

                for (int count = 0; count < pointsMapArray.getCount(); count++) {
                    DataArray pointMapArray = (DataArray) pointsMapArray.getItem(count);
                    DataFloat pointX = (DataFloat)pointMapArray.getItem(0);
                    DataFloat pointY = (DataFloat)pointMapArray.getItem(1);
                    RelativePosition matrixP = new RelativePosition(pointX.floatValue(), pointY.floatValue());
                    // This reverses the division in saveState using the current canvas size, so
                    // (0.5, 0.5) restored on a 2000×1000 canvas lands at (1000, 1000×0.5) = (1000,
                    // 500).
                    RelativePosition p = new RelativePosition( (float) (matrixP.posX * canvasSize.getWidth()), (float) (matrixP.posY * canvasSize.getHeight()) );
                    points.add(p);
                }
            }

            // Set the points of the path.
            curveView.setPathPoints(points);
        }

        // Update path.
        setLineColor(this.lineColor);
        setIncrements(this.increments);
        setAlpha(this.opacity);
        setTiming(this.timing);
    }

    // MARK: Public methods.

    /**
     * Return the line color used to draw the curve.
     *
     * @return a line color as a hex code.
     */
    public String getLineColor() {
        return this.lineColor;
    }

    /**
     * Set the color of the line that will be drawn.
     *
     * @param lineColor a line color as a hex code.
     */
    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
        curveView.setLineColor(this.lineColor);
    }

    /**
     * Return the number of frames inbetween two timestamps.
     *
     * @return the number of frames inbetween two timestamps.
     */
    public int getIncrements() {
        return this.increments;
    }

    /**
     * Set the number of frames inbetween two timestamps.
     *
     * @param increments the number of frames inbetween two timestamps.
     */
    public void setIncrements(int increments) {
        this.increments = increments;
        curveView.setIncrements(this.increments);
    }

    /**
     * Return the draw timing type that is used.
     *
     * @return a draw timing type.
     */
    public TimingCurve.Timing getTiming() {
        return this.timing;
    }

    /**
     * Set the draw timing type.
     *
     * @param timing the drawing timing type to use.
     */
    public void setTiming(TimingCurve.Timing timing) {
        this.timing = timing;
        curveView.setTiming(this.timing);
    }



    /**
     * Alpha here means the curve's opacity; the layer view's own alpha is never changed, because
     * super is not called.
     */
    @Override
    public float getAlpha() {
        return this.opacity;
    }

    @Override
    public void setAlpha(float alpha) {
        this.opacity = alpha;
        curveView.setAlpha(this.opacity);
    }


    public void resetCurve() {
        curveView.animatePath();
    }

    @Override
    public Bitmap getThumbnail() {
        return curveView.getPreviewImage();
    }

    // MARK: Layout

    public GuideCurveLayer(Context context, SizeD canvasSize) {
        // Call base.
        super(context, canvasSize);
        // The canvas size is kept to convert path points between pixels and fractions in saveState
        // and applyState.
        this.canvasSize = canvasSize;

        // Create the curve view.
        curveView = new MotionPathLayout(context);
        curveView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(curveView);

        // Defaults.
        applyDefaults();

        // Finish setup.
        completeSetup();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public String getColor() {
        return lineColor;
    }

    /**
     * This works like setLineColor, so the color picker and the line color share one field.
     */
    @Override
    public void setColor(String colors) {
        this.lineColor = colors;
        curveView.setLineColor(this.lineColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The curve view follows the layer's enabled state.
        super.setEnabled(enabled);
        curveView.setEnabled(enabled);
    }
}
