/*
 * A non-interactive, initially disabled painter layer showing a horizontal row of seven labels:
 * mode, ISO, aperture, shutter, WB, EC and quality. The labels start with localized captions and
 * are overwritten with values from "UpdateCameraInformationNotification" broadcasts. The owner
 * must call registerNotifications to start updates, and detaching from the window removes the
 * observers again. The label color is kept as a hex string, applied to every label through
 * colorViews, and saved and restored under the "grid-color" key as a color map.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;
import app.core.ColorUtils;
import app.core.LocalBroadcaster;
import app.core.SizeD;
import data.PropertyMap;
import app.ui.dialogs.RoundedBadgeRenderer;

import com.welvilin.stopmotionstudio.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A painter layer that displays live camera capture information (exposure, ISO, etc.).
 */
public class CameraInfoLayer extends PainterLayer {

    // MARK: Local variables.

    /** Color used to draw the labels. */
    private String color = "#FFFFFF";


    // MARK: Painter layer methods.

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.CameraInfo;
    }

    @Override
    public void applyState(PropertyMap propertyMap) {
        // Call super.
        super.applyState(propertyMap);
        // Reads the same "grid-color" key that saveState writes, converting the map to ARGB and
        // then to hex so the stored string stays parseable by Color.parseColor.
        if (propertyMap.containsKey("grid-color")) {
            this.setColor(ColorUtils.toHexString(ColorUtils.toArgb((PropertyMap) propertyMap.get("grid-color"))));
        }
    }

    @Override
    public PropertyMap saveState() {
        PropertyMap map = super.saveState();
        // Color.parseColor throws IllegalArgumentException for an unparseable string, so color
        // must hold a valid hex code when saving.
        map.put("grid-color", ColorUtils.toColorMap(android.graphics.Color.parseColor(this.color)));
        return map;
    }


    @Override
    public Bitmap getThumbnail() {
        // Create the image.
        Drawable image = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_layer_info, null);
        return RoundedBadgeRenderer.createBadge(getContext(), image, null, new SizeD(100.0, 100.0), Color.WHITE, 25, 15, android.graphics.Color.TRANSPARENT);
    }



    // Layout views.
    LinearLayout row;

    TextView modeView;

    TextView isoView;

    TextView shutterView;

    TextView apertureView;

    TextView qualityView;

    TextView wbView;

    TextView ecView;

    /**
     * Holds every label created by createLabel so setColor can recolor all of them at once.
     */
    List colorViews;


    /**
     * Each label gets layout weight 1 in a row whose weightSum is 7, so the seven labels share the
     * width equally. Each label is registered in colorViews, which must exist before the first
     * call.
     */
    private TextView createLabel() {

        TextView view = new TextView(getContext());
        view.setTextAppearance(getContext(), R.style.TextAppearance_App_GroupHeader);
        // setTextSize with a bare float uses scaled pixels, so the labels are 8sp.
        view.setTextSize(8);
        view.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        view.setTextColor(android.graphics.Color.parseColor(color));
        colorViews.add(view);
        return view;
    }

    public CameraInfoLayer(Context context, SizeD size) {
        // Call base.
        super(context, size);

        // Create label views.
        row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setVerticalGravity(Gravity.TOP);
        row.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in pixels: 150 on the left and right, 80 on top and none at the bottom.
        row.setPadding(150,80,150,0);
        // The weight sum 7 matches the seven labels added below; adding or removing a label
        // without changing it leaves unused or overflowing width.
        row.setWeightSum(7.0f);
        addView(row);

        // Must run before the first createLabel call, which adds each new label to this list.
        colorViews = new ArrayList();

        // Add mode.
        modeView = createLabel();
        modeView.setText(Localizer.localize("Mode"));
        row.addView(modeView);

        // Add iso.
        isoView = createLabel();
        isoView.setText(Localizer.localize("ISO"));
        row.addView(isoView);

        // Add aperture.
        apertureView = createLabel();
        apertureView.setText(Localizer.localize("Aperture"));
        row.addView(apertureView);

        // Add shutter.
        shutterView = createLabel();
        shutterView.setText(Localizer.localize("Shutter"));
        row.addView(shutterView);

        // Add white balance.
        wbView = createLabel();
        wbView.setText(Localizer.localize("WB"));
        row.addView(wbView);

        // Add exposure compensation.
        ecView = createLabel();
        ecView.setText(Localizer.localize("EC"));
        row.addView(ecView);

        // Add quality.
        qualityView = createLabel();
        qualityView.setText(Localizer.localize("Quality"));
        row.addView(qualityView);

        completeSetup();
        setEnabled(false);
    }

    /**
     * Expects a Hashtable under "INFO" whose entries are Strings keyed "iso", "mode", "aperture",
     * "shutter", "quality", "wb" and "exposureCompensation". A missing "INFO" or a null table
     * leaves the labels unchanged, while a missing entry passes null to that label's setText.
     */
    private void updateInfo(Hashtable info) {
        // Show the info.
        if (info.containsKey("INFO") == false)
            return;
        Hashtable cameraInfo = (Hashtable)info.get("INFO");
        if (cameraInfo == null)
            return;

        String isoInfo = (String)cameraInfo.get("iso");
        isoView.setText(isoInfo);

        String modeInfo = (String)cameraInfo.get("mode");
        modeView.setText(modeInfo);

        String apertureInfo = (String)cameraInfo.get("aperture");
        apertureView.setText(apertureInfo);

        String shutterInfo = (String)cameraInfo.get("shutter");
        shutterView.setText(shutterInfo);

        String qualityInfo = (String)cameraInfo.get("quality");
        qualityView.setText(qualityInfo);

        String wbInfo = (String)cameraInfo.get("wb");
        wbView.setText(wbInfo);

        String ecInfo = (String)cameraInfo.get("exposureCompensation");
        ecView.setText(ecInfo);
    }

    public void unregisterNotifications() {
        LocalBroadcaster.removeObservers(this, getContext());
    }

    /**
     * Detaching removes the broadcast observers; re-attaching does not re-register them, so
     * registerNotifications has to be called again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterNotifications();
    }

    public void registerNotifications() {
        // The receiver reads the "USER_DATA" extra as a Hashtable and ignores broadcasts without
        // it.
        LocalBroadcaster.addObserver(this, getContext(), "UpdateCameraInformationNotification", new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable info = (Hashtable) intent.getSerializableExtra("USER_DATA");
                if (info != null)
                    updateInfo(info);
            }
        });
    }


    @Override
    public String getColor() {
        return color;
    }

    /**
     * Stores the new hex string and applies it to every label in colorViews; each entry goes
     * through Color.parseColor, so it must be a valid color code.
     */
    @Override
    public void setColor(String color) {
        this.color = color;
        for (TextView view : (List<TextView>)colorViews) {
            view.setTextColor(android.graphics.Color.parseColor(color));
        }
    }
}
