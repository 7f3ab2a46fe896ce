/*
 * Configuration panel with three tabs (grid count, color and opacity) that edit a GuideGridLayer
 * set through setLayer. Each tab view is created once and reused. On every createTabView call the
 * view is refreshed from the layer's current values and given a new listener that writes changes
 * straight back to the layer.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

public class GridSettingsPanel extends ConfigurationContent {

    private GuideGridLayer layer;
    private GuideGridSelectionView gridView;
    private ColorPaletteView colorView;
    private OpacityConfiguration opacityView;

    public GridSettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        return 3;
    }

    @Override
    public int getTabIconRes(int page) {
        List<Integer> items = new ArrayList<>();
        items.add(R.drawable.ic_layer_grid);
        items.add(R.drawable.ic_color);
        items.add(R.drawable.ic_opacity);
        return items.get(page);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-GridSettings";
    }

    @Override
    public ViewGroup createTabView(int index) {
        // The second toggle is hidden for every tab, and only the color tab shows it again through
        // setColorPickerButton.
        toggleTwo.setVisibility(View.INVISIBLE);
        switch (index) {
            case 0:
                if (gridView == null) {
                    gridView = new GuideGridSelectionView(getContext(), null);
                }
                // setLayer must be called before any tab is created, since each case reads the
                // layer.
                gridView.setGrid(this.layer.getRowsAndColumns());
                gridView.setPainterGuideGridSelectionListener((rows) -> {
                    layer.setRowsAndColumns(rows);
                });
                return gridView;

            case 1:
                if (colorView == null) {
                    colorView = new ColorPaletteView(getContext(), null);
                }
                colorView.setColorPickerButton(toggleTwo);
                colorView.setColor(this.layer.getColor());
                colorView.setColorSelectionViewListener((color) -> {
                    layer.setColor(color);
                });
                return colorView;

            case 2:
                if (opacityView == null) {
                    opacityView = new OpacityConfiguration(getContext(), null);
                }
                opacityView.setOpacity(this.layer.getAlpha());
                opacityView.setOpacitySelectionViewListener((opacity) -> {
                    layer.setAlpha((float) opacity);
                });
                return opacityView;
        }
        // Indices outside 0 to 2 yield no view.
        return null;
    }

    public void setLayer(GuideGridLayer layer) {
        this.layer = layer;
    }
}
