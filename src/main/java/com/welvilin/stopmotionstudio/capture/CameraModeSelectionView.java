/*
 * Shows the camera modes a CaptureSource reports as a selection list and records the user's
 * choice. populate builds one item per available mode, in enum order, with a short title and the
 * source's description, then selects the source's current mode. Choosing an item stores the mode's
 * ordinal in PreferenceStore and then tells the registered listener, if there is one.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.PreferenceStore;
import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraModeSelectionView extends SelectionView {

    public interface CameraModeListener {
        void onCameraModeChanged(CaptureSource.CameraMode value);
    }

    private CameraModeListener listener;

    public CameraModeSelectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected String getItemTitle(SelectionItem item) {
        // The map is rebuilt on every call and holds longer labels than the short titles that
        // populate gives each item.
        CaptureSource.CameraMode cameraMode = (CaptureSource.CameraMode)item.getIdentifier();

        Map<CaptureSource.CameraMode, String> labels = new HashMap<>();
        labels.put(CaptureSource.CameraMode.AutoContinuous, Localizer.getLocalizedString("Automatic Continuous"));
        labels.put(CaptureSource.CameraMode.AutoLocked, Localizer.getLocalizedString("Automatic Locked"));
        labels.put(CaptureSource.CameraMode.Program, Localizer.getLocalizedString("Exposure Lock"));
        labels.put(CaptureSource.CameraMode.Manual, Localizer.getLocalizedString("Manual Exposure and Focus"));

        return labels.get(cameraMode);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        CaptureSource.CameraMode cameraMode = (CaptureSource.CameraMode)item.getIdentifier();

        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // The mode is stored by ordinal, so reordering or inserting CameraMode constants changes
        // which mode a saved value reads back as.
        preferenceStore.putInt("CameraMode", cameraMode.ordinal());
        if (listener != null) {
            listener.onCameraModeChanged(cameraMode);
        }
    }

    public void populate(CaptureSource source) {
        Map<CaptureSource.CameraMode, String> labels = new HashMap<>();
        labels.put(CaptureSource.CameraMode.AutoContinuous, Localizer.getLocalizedString("Auto"));
        labels.put(CaptureSource.CameraMode.AutoLocked, Localizer.getLocalizedString("Auto Locked"));
        labels.put(CaptureSource.CameraMode.Program, Localizer.getLocalizedString("Program"));
        labels.put(CaptureSource.CameraMode.Manual, Localizer.getLocalizedString("Manual"));

        Map<CaptureSource.CameraMode, String> modes = source.getAvailableCameraModes();

        // Items are sorted by CameraMode's declaration order, because the key order of the
        // returned map is not fixed.
        List<CaptureSource.CameraMode> correctable = new ArrayList<>(modes.keySet());
        Collections.sort(correctable);

        List<SelectionItem> items = new ArrayList<>();
        for (CaptureSource.CameraMode mode : correctable) {
            SelectionItem item = new SelectionItem(mode);
            item.setTitle(labels.get(mode));
            item.setDescription(modes.get(mode));
            items.add(item);
        }

        setSelectionItems(items);

        setSelectedIdentifier(source.getCameraMode());
        // The header title is the short label of the item that matches the source's current mode,
        // so that mode must be one of those offered.
        title = getSelectedItem().getTitle();
    }

    public void setCameraModeSelectionViewListener(CameraModeListener value) {
        listener = value;
    }
}
