/*
 * Draws a spirit-level overlay of seven thin views centered in the layer and moves them from
 * accelerometer and magnetometer readings. On each sensor event the latest values are copied into
 * cached arrays and turned into a rotation matrix and orientation angles. Pitch then rotates the
 * horizon line, roll shifts the outer ticks up or down, and azimuth shifts the vertical line
 * sideways. All seven views share one hex color string, which reset sets to white and saveState
 * stores under "grid-color". Sensors are registered in the constructor and again when the view
 * attaches, and unregistered on detach.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.SizeD;
import data.PropertyMap;
import app.ui.dialogs.RoundedBadgeRenderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.welvilin.stopmotionstudio.R;

/**
 * Funktion: Level Guide Layer.
 */


public class LevelGuideLayer extends PainterLayer implements SensorEventListener {

    /**
     * Null until registerSensors runs; unregisterSensors checks for that.
     */
    private SensorManager sensorManager;
    private final View horizonLine;
    private final View centerDot;
    private final View leftTick;
    private final View rightTick;
    private final View verticalLine;
    private final View farLeftTick;
    private final View farRightTick;
    /**
     * Latest three-axis readings per sensor; each array stays all zero until that sensor first
     * reports.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * 3 x 3 rotation matrix filled in row-major order by getRotationMatrix.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * Azimuth, pitch and roll in radians, as written by getOrientation.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * Parsed with Color.parseColor at every use, so it must be a format that method accepts, such
     * as "#RRGGBB"; otherwise it throws IllegalArgumentException.
     */
    private String color="#ffffff";

    public LevelGuideLayer(Context context, SizeD size)
    {
        super(context,size);

        // The layer itself fills its parent, and every child below is centered in it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);


        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        horizonLine = new View(context);
        horizonLine.setLayoutParams(layout);
        // Sizes are raw pixels: the horizon line is 150 x 2, so it spans 75 px each side of
        // center.
        horizonLine.getLayoutParams().width = 150;
        horizonLine.getLayoutParams().height = 2;
        // The same elevation is given to all seven views.
        horizonLine.setElevation(25);
        horizonLine.setBackgroundColor(Color.parseColor(color));
        addView(horizonLine);


        RelativeLayout.LayoutParams centerDotLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerDotLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerDot = new View(context);
        centerDot.setLayoutParams(centerDotLayout);
        centerDot.getLayoutParams().width = 10;
        centerDot.getLayoutParams().height = 10;
        centerDot.setElevation(25);
        centerDot.setBackgroundColor(Color.parseColor(color));
        addView(centerDot);

            // === Linke kurze Linie ===
            RelativeLayout.LayoutParams leftTickLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            leftTickLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            leftTick = new View(context);
            leftTick.setLayoutParams(leftTickLayout);
            leftTick.getLayoutParams().width = 50;
            leftTick.getLayoutParams().height = 2;
            leftTick.setBackgroundColor(Color.parseColor(color));
            // A 50 px tick translated by -100 spans -125 to -75, so it starts exactly where the
            // 150 px horizon line ends.
            leftTick.setTranslationX(-100f);
            leftTick.setElevation(25);
            addView(leftTick);


            RelativeLayout.LayoutParams rightTickLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightTickLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            rightTick = new View(context);
            rightTick.setLayoutParams(rightTickLayout);
            rightTick.getLayoutParams().width = 50;
            rightTick.getLayoutParams().height = 2;
            rightTick.setBackgroundColor(Color.parseColor(color));
            rightTick.setTranslationX(100f);
            rightTick.setElevation(25);
            addView(rightTick);

            // === Sehr linke Linie (außen) ===
            RelativeLayout.LayoutParams farLeftTickLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            farLeftTickLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            farLeftTick = new View(context);
            farLeftTick.setLayoutParams(farLeftTickLayout);
            farLeftTick.getLayoutParams().width = 50;
            farLeftTick.getLayoutParams().height = 2;
            farLeftTick.setBackgroundColor(Color.parseColor(color));
            // At -150 this tick spans -175 to -125, so it meets the inner tick with no gap.
            farLeftTick.setTranslationX(-150f); // noch weiter außen
            farLeftTick.setElevation(25);
            addView(farLeftTick);

            // === Sehr rechte Linie (außen) ===
            RelativeLayout.LayoutParams farRightTickLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            farRightTickLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            farRightTick = new View(context);
            farRightTick.setLayoutParams(farRightTickLayout);
            farRightTick.getLayoutParams().width = 50;
            farRightTick.getLayoutParams().height = 2;
            farRightTick.setBackgroundColor(Color.parseColor(color));
            farRightTick.setTranslationX(150f);
            farRightTick.setElevation(25);
            addView(farRightTick);

        RelativeLayout.LayoutParams vLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        verticalLine = new View(context);
        verticalLine.setLayoutParams(vLayout);
        verticalLine.getLayoutParams().width = 2;
        verticalLine.getLayoutParams().height = 50;
        verticalLine.setElevation(25);
        verticalLine.setBackgroundColor(Color.parseColor(color));
        addView(verticalLine);

        // reset sets the white color and paints all views before the base setup completes and
        // sensors start.
        reset();
        completeSetup();
        registerSensors();
    }

    private void registerSensors() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Each sensor is registered only if the device has one.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void updateLineColors()
    {
        // Every view is recolored from the one shared string, so they always match.
        horizonLine.setBackgroundColor(Color.parseColor(color));
        centerDot.setBackgroundColor(Color.parseColor(color));
        leftTick.setBackgroundColor(Color.parseColor(color));
        rightTick.setBackgroundColor(Color.parseColor(color));
        farLeftTick.setBackgroundColor(Color.parseColor(color));
        farRightTick.setBackgroundColor(Color.parseColor(color));
        verticalLine.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public void reset()
    {
        super.reset();
        this.color="#ffffff";
        updateLineColors();
    }

    @Override
    public LayerType getPainterLayerType()
    {
        return LayerType.GuideLevel;
    }

    @Override
    public Bitmap getThumbnail()
    {
        Resources rs=getContext().getResources();
        Drawable drawable= ResourcesCompat.getDrawable(rs, R.drawable.ic_level, null);
        return RoundedBadgeRenderer.createBadge(getContext(), drawable, null, new SizeD(100,100), Color.WHITE, 25, 15, Color.TRANSPARENT);
    }

    @Override
    public boolean isTimelineLayer()
    {
        return false;
    }

    @Override
    public PropertyMap saveState()
    {
        PropertyMap state=super.saveState();
        // The hex string is stored as a color map, and applyState converts it back to a hex
        // string.
        state.putMap("grid-color",ColorUtils.toColorMap(Color.parseColor(this.color)));
        return state;
    }

    @Override
    public void applyState(PropertyMap properties)
    {
        super.applyState(properties);

        if (properties.containsKey("grid-color")) {
            PropertyMap pm = (PropertyMap) properties.get("grid-color");
            // A missing or null map leaves the current color; the views are recolored in either
            // case.
            if (pm!=null) {
                int color = ColorUtils.toArgb(pm);
                this.color=ColorUtils.toHexString(color);
            }
        }
        updateLineColors();
    }

    public void unregisterSensors() {
        if (sensorManager != null) {
            // Removes this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerSensors();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterSensors();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values are copied, matching the cached array length.
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
        }

        // Orientation is recomputed on every event from either sensor, using the newest value of
        // each.
        updateOrientation();
        float azimuth = orientationAngles[0]; // left-right (Yaw)
        float pitch = orientationAngles[1];   // up-down (Pitch)
        float roll = orientationAngles[2];    // roll

        // Pitch: Horizontale Linie drehen
        horizonLine.setPivotX(horizonLine.getWidth() * 0.5f);
        horizonLine.setPivotY(horizonLine.getHeight() * 0.5f);
        // Radians are converted to degrees; for example, a pitch of -0.5236 rad rotates the line
        // by about -30 degrees.
        horizonLine.setRotation((float) Math.toDegrees(pitch));
        // Roll: Beide äußeren Linien vertikal verschieben
        float verticalOffset = (float) (Math.abs(Math.toDegrees(roll)) - 90);
        farLeftTick.setTranslationY(verticalOffset);
        farRightTick.setTranslationY(verticalOffset);
        // Azimut: Vertikale Linie horizontal verschieben
        float dx = (float) Math.toDegrees(azimuth);
        verticalLine.setTranslationX(dx);
    }

    public void updateOrientation() {
        // No inclination matrix is requested. The boolean result is not checked, so if
        // getRotationMatrix fails the matrix keeps its previous contents.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
    }


    @Override
    public void setColor(String color)
    {
        // The new color applies to all seven views at once.
        this.color=color;
        updateLineColors();
    }

    @Override
    public String getColor() {
        return this.color;
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
