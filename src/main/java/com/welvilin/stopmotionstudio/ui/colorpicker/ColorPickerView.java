/*
 * A color picker card that keeps one current color, which the user can change from a grid, a
 * wheel, three RGB sliders, a pipette, saved swatches or the original-color button. Each of these
 * paths ends in applyColor, which pushes the color to the wheel, the grid, the preview button, the
 * selected swatch and the sliders. The constructor only inflates the layout and records the
 * starting color. Widgets are looked up and wired in onAttachedToWindow, so applyColor cannot run
 * before attachment, because colorWheel and colorGrid are still null until then. Swatch colors and
 * the last shown tab are kept in the preference store, and Ok saves the swatches and reports the
 * color to the listener.
 */
package com.welvilin.stopmotionstudio.ui.colorpicker;

import app.core.PreferenceStore;
import app.core.ColorUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.Localizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorPickerView extends app.ui.dialogs.CardListView {
    /**
     * The color currently shown; every input source writes it through applyColor.
     */
    private int color;
    /**
     * Fixed at construction; it backs the original-color button and the first applyColor on
     * attach.
     */
    private final int initialColor;
    private ColorWheelView colorWheel;
    private ColorSelectListener colorListener;
    /**
     * Swatches in display order, which is also the order saveSwatches writes them back.
     */
    private final List<ColorSwatchView> swatches = new ArrayList<ColorSwatchView>();
    /**
     * Null until a swatch is tapped. After that, every applyColor recolors this swatch, so editing
     * the color with any control rewrites the chosen swatch.
     */
    private ColorSwatchView selectedSwatch;
    private CAColorGrid colorGrid;

    public ColorPickerView(Context context, android.util.AttributeSet attrs, int color) {
        super(context, attrs);
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.colorpicker_ui, this);
        Localizer.localizeViews(viewGroup);
        this.color = color;
        this.initialColor = color;
        this.setTitle(Localizer.localize("Colors"));
    }

    /**
     * Writes each swatch color as a hex string, in list order, into the same key that
     * onAttachedToWindow reads. It is called only from the Ok handler, so Cancel leaves the stored
     * swatches unchanged.
     */
    private void saveSwatches() {
        JSONArray result = new JSONArray();
        for (ColorSwatchView swatch : this.swatches) {
            result.put(ColorUtils.toHexString(swatch.getColor()));
        }
        String string = result.toString();
        PreferenceStore.getInstance().putString("colorpicker_swatches_colors", string);
    }

    /**
     * Changing setProgress inside updateSliders fires the slider listeners with fromUser false,
     * and they return at once, so this method does not call itself again through the sliders.
     */
    private void applyColor(int color) {
        this.color = color;
        this.colorWheel.setColor(color);
        this.colorWheel.invalidate();
        this.colorGrid.setColor(color);
        Button currentButton = (Button) this.findViewById(R.id.colorpicker_recentbutton);
        currentButton.setBackgroundColor(this.color);
        if (this.selectedSwatch != null) {
            this.selectedSwatch.setSwatchColor(color);
        }
        this.updateSliders();
    }

    /**
     * Each slider gets a gradient that runs its own channel from 0 to 255 while the other two
     * channels stay fixed. For example, with color (200, 50, 10) the red track goes from
     * rgb(0,50,10) to rgb(255,50,10) and its thumb sits at 200.
     */
    private void updateSliders() {
        CAColorSlider redSeekBar = (CAColorSlider) this.findViewById(R.id.colorpicker_slider_red);
        CAColorSlider greenSeekBar = (CAColorSlider) this.findViewById(R.id.colorpicker_slider_green);
        CAColorSlider blueSeekBar = (CAColorSlider) this.findViewById(R.id.colorpicker_slider_blue);

        int r = Color.red(this.color);
        int b = Color.blue(this.color);
        int g = Color.green(this.color);

        redSeekBar.setColors(
                Color.rgb(0, g, b),
                Color.rgb(255, g, b)
        );
        greenSeekBar.setColors(
                Color.rgb(r, 0, b),
                Color.rgb(r, 255, b)
        );
        blueSeekBar.setColors(
                Color.rgb(r, g, 0),
                Color.rgb(r, g, 255)
        );
        redSeekBar.setProgress(r);
        greenSeekBar.setProgress(g);
        blueSeekBar.setProgress(b);
    }

    /**
     * The swatch must be non-null because it is dereferenced right after being stored; the earlier
     * swatch is unselected first, so at most one shows the ring.
     */
    private void setSwatchSelected(ColorSwatchView swatch) {
        if (this.selectedSwatch != null)
            this.selectedSwatch.setSelected(false);

        this.selectedSwatch = swatch;

        this.color = this.selectedSwatch.getColor();
        this.selectedSwatch.setSelected(true);
        this.applyColor(this.color);
    }

    /**
     * A fresh pipette is built on each call, and the color it picks goes through applyColor like
     * any other input.
     */
    void openPipette() {
        ColorPipetteView colorPipetteView = new ColorPipetteView(getContext(), null);
        colorPipetteView.setColorPipetteListener(rgb -> applyColor(rgb));
        colorPipetteView.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // original color button
        Button currentButton = (Button) this.findViewById(R.id.colorpicker_originalbutton);
        currentButton.setBackgroundColor(this.color);
        // Restoring goes through applyColor, so a selected swatch is also set back to the initial
        // color.
        currentButton.setOnClickListener(v -> applyColor(this.initialColor));

        // selected color button
        Button selectedColorButton = (Button) this.findViewById(R.id.colorpicker_recentbutton);
        selectedColorButton.setBackgroundColor(this.color);

        // color pipette button
        ImageButton colorPipetteButton = (ImageButton) this.findViewById(R.id.colorpicker_pipitebutton);
        colorPipetteButton.setOnClickListener(v -> openPipette());

        // color picker wheel
        this.colorWheel = (ColorWheelView) this.findViewById(R.id.colorpicker_wheel);
        this.colorWheel.setColor(this.color);

        // The wheel handles the touch first, so the color read here is the one just picked.
        this.colorWheel.setOnTouchListener((view, motionEvent) -> {
            view.onTouchEvent(motionEvent);
            this.applyColor(this.colorWheel.getColor());
            return true;
        });

        final CATextButton cancelButton = this.getNavigationController().getNavigationBar().getLeftButton();
        cancelButton.setVisibility(VISIBLE);
        cancelButton.setText(Localizer.localize("Cancel"));
        cancelButton.setOnClickListener(v -> {
            this.dismiss();
        });

        final CATextButton okButton = this.getNavigationController().getNavigationBar().getRightButton();
        okButton.setVisibility(VISIBLE);
        okButton.setText(Localizer.localize("Ok"));
        // The reported color is read from the wheel, which applyColor sets on every change. A null
        // listener means Ok only dismisses and saves the swatches.
        okButton.setOnClickListener(v -> {
            this.dismiss();

            this.saveSwatches();

            if (this.colorListener != null) {
                int rgb = this.colorWheel.getColor();
                this.colorListener.onColorSelected(rgb);
            }
        });

        // swatches
        GridLayout swatchesGrid = (GridLayout) this.findViewById(R.id.colorpicker_swatches_grid);
        List<String> swatchesByDefault = new ArrayList<String>();

        // A null value means nothing has been saved yet, so the default palette is used. If
        // parsing fails, the exception is logged and only the entries read before the error are
        // kept, possibly none.
        String savedSwatches = PreferenceStore.getInstance().getString("colorpicker_swatches_colors");
        if (savedSwatches != null) {
            try {
                JSONArray json = new JSONArray(savedSwatches);
                for (int i = 0; i < json.length(); i++) {
                    swatchesByDefault.add((String) json.get(i));
                }
            } catch (JSONException ex) {
                DebugLog.logException(ex);
            }
        } else {
            swatchesByDefault = ColorUtils.createPalette();
        }
        // at most eight swatches are shown
        int j = 1;
        for (String swatchColor : swatchesByDefault) {
            ColorSwatchView swatch = new ColorSwatchView(this.getContext(), ColorUtils.parseHexColor(swatchColor));
            swatch.setBackgroundColor(Color.TRANSPARENT);
            swatchesGrid.addView(swatch);

            // Size is set after addView because the grid gives the swatch its layout params when
            // the swatch is added.
            swatch.getLayoutParams().width = DeviceInfo.dpToPx(50);
            swatch.getLayoutParams().height = DeviceInfo.dpToPx(50);
            // The lambda captures this loop's swatch, so each button selects itself.
            swatch.setOnClickListener(v -> {
                setSwatchSelected(swatch);
            });
            this.swatches.add(swatch);
            j++;
            if (j > 8) {
                break;
            }
        }

        // color grid
        this.colorGrid = (CAColorGrid) this.findViewById(R.id.colorpicker_grid);
        // Colors tapped in the grid are applied like any other source.
        this.colorGrid.setColorGridListener(rgb -> applyColor(rgb));

        // create tabs
        TabLayout tabs = (TabLayout) this.findViewById(R.id.colorpicker_tabs);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);

        TabLayout.Tab tabColorGrid = tabs.newTab();
        tabColorGrid.setText(Localizer.localize("Grid"));
        tabColorGrid.setTag(0);
        tabs.addTab(tabColorGrid, false);
        // The listener is not registered yet, so this selection changes no visibility by itself.
        tabColorGrid.select();
        TabLayout.Tab tabWheel = tabs.newTab();
        tabWheel.setText(Localizer.localize("Spectrum"));
        tabWheel.setTag(1);
        tabs.addTab(tabWheel, false);
        TabLayout.Tab tabSliders = tabs.newTab();
        tabSliders.setText(Localizer.localize("Sliders"));
        tabSliders.setTag(2);
        tabs.addTab(tabSliders, false);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selectedTab) {
                // The tags 0, 1 and 2 set above map to the grid, the wheel and the sliders. Only
                // the chosen view is visible, and the other two are hidden without being removed.
                Integer tabIndex = (Integer) selectedTab.getTag();

                if (tabIndex != null) {
                    View colorGridView = findViewById(R.id.colorpicker_grid_container);
                    View slidersView = findViewById(R.id.color_picker_sliders);

                    switch (tabIndex) {
                        case 0:
                            colorGridView.setVisibility(VISIBLE);
                            colorWheel.setVisibility(INVISIBLE);
                            slidersView.setVisibility(INVISIBLE);
                            break;

                        case 1:
                            colorGridView.setVisibility(INVISIBLE);
                            colorWheel.setVisibility(VISIBLE);
                            slidersView.setVisibility(INVISIBLE);
                            break;

                        case 2:
                            colorGridView.setVisibility(INVISIBLE);
                            colorWheel.setVisibility(INVISIBLE);
                            slidersView.setVisibility(VISIBLE);
                            break;
                    }
                }
                // save last tab index
                String tabPrefsName = String.format("%s-last_tab_index", "color_picker");
                // The stored index is read back at the end of onAttachedToWindow to reopen the
                // same tab.
                PreferenceStore.getInstance().putInt(tabPrefsName, tabIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // This call runs before the slider listeners are attached, so the tracks show the starting
        // color at once.
        this.updateSliders();

        // sliders
        SeekBar sliderRed = (CAColorSlider) this.findViewById(R.id.colorpicker_slider_red);
        SeekBar sliderGreen = (CAColorSlider) this.findViewById(R.id.colorpicker_slider_green);
        SeekBar sliderBlue = (CAColorSlider) this.findViewById(R.id.colorpicker_slider_blue);
        sliderRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the color, so progress set by updateSliders is ignored.
                if (!fromUser)
                    return;
                int b = Color.blue(color);
                int g = Color.green(color);
                // For example, with color (10,20,30) and the red thumb dragged to 128, the new
                // color is rgb(128,20,30).
                applyColor(Color.rgb(progress, g, b));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sliderGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                int r = Color.red(color);
                int b = Color.blue(color);
                applyColor(Color.rgb(r, progress, b));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sliderBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                int r = Color.red(color);
                int g = Color.green(color);
                applyColor(Color.rgb(r, g, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // This must come after colorWheel and colorGrid are assigned, because applyColor uses
        // both.
        this.applyColor(this.initialColor);

        // select last tab
        String tabPrefsName = String.format("%s-last_tab_index", "color_picker");
        int lastTabIndex = PreferenceStore.getInstance().getInt(tabPrefsName, 0);
        // An index outside the tab count falls back to the grid tab. For example, a stored 5 with
        // 3 tabs becomes 0.
        lastTabIndex = lastTabIndex < tabs.getTabCount() ? lastTabIndex : 0;
        TabLayout.Tab tab = tabs.getTabAt(lastTabIndex);
        // Because the listener is registered now, selecting a different tab updates visibility.
        // Selecting the grid tab, which was already selected earlier, counts as a reselect, which
        // does nothing.
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * This can be set any time before Ok is pressed; only the latest listener is called.
     */
    public void setColorPickerListener(ColorSelectListener colorListener) {
        this.colorListener = colorListener;
    }

    /**
     * Receives the packed ARGB int taken from the wheel when Ok is pressed.
     */
    public interface ColorSelectListener {
        void onColorSelected(int color);
    }

    /**
     * A button that draws its own filled circle in its stored color. The view background is set
     * transparent when it is created, so the circle is the only color shown.
     */
    static class ColorSwatchView extends androidx.appcompat.widget.AppCompatButton {
        private int color;
        private final Paint paint = new Paint();

        public ColorSwatchView(Context context, int color) {
            super(context);
            this.color = color;
        }

        public int getColor() {
            return this.color;
        }

        /**
         * This updates the stored color and redraws the circle, without touching the background.
         */
        public void setSwatchColor(int color) {
            this.color = color;
            this.invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.color);
            // The circle is sized and centered by the shorter side, measured from the top-left
            // corner. For example, a 100x60 view gives a center at (30,30) and a radius of 24.
            float side = Math.min(this.getWidth(), this.getHeight());
            float cx = side * 0.5F;
            float cy = side * 0.5F;
            float radius = side * 0.4F;
            canvas.drawCircle(cx, cy, radius, this.paint);

            if (this.isSelected()) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setColor(Color.WHITE);
                // The ring has the same radius as the fill, and its stroke width is a tenth of the
                // side. With a side of 60, the ring spans radii 21 to 27, so it stays inside the
                // view.
                this.paint.setStrokeWidth(side * 0.1F);
                canvas.drawCircle(cx, cy, radius, this.paint);
            }
        }
    }
}
