/*
 * Shows the painter's color choices as selectable items. A first slot holds the current color,
 * followed by up to six swatches. Swatches are read from the painter_4_colors preference as a JSON
 * array of hex strings, or taken from ColorUtils.createPalette when nothing is stored. Selecting
 * an item reports its hex value to the ColorSelectionListener. The Edit button opens a color
 * picker, and the picked color replaces the selected item's value, is saved back to preferences
 * and is reported the same way.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.PreferenceStore;
import app.core.ColorUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.Localizer;

import app.ui.dialogs.PopupContainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.colorpicker.ColorPickerView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorPaletteView extends SelectionView {

    public interface ColorSelectionListener {
        public void onColorChanged(String color);
    }

    /**
     * Receives the hex string of every selected or edited color. Notifications are skipped while
     * it is null.
     */
    private ColorSelectionListener colorListener;

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundItemColor(context.getColor(R.color.nativeTabBackgroundColor));
        // Swatches must be loaded first because the next line reads items.get(0), the
        // current-color slot that loadSwatches always adds first.
        this.loadSwatches();
        setSelectedIdentifier(((SelectionItem) this.items.get(0)).getValue());
    }

    private void loadSwatches() {
        List<SelectionItem> validItems = new ArrayList<>();

        // Slot 0 starts as black and is later overwritten by setColor. saveSwatches skips it, so
        // it is never persisted.
        SelectionItem itemInvalid = new SelectionItem("#000000");
        itemInvalid.setValue("#000000");
        itemInvalid.setTitle(Localizer.localize("Color"));
        validItems.add(itemInvalid);

        List<String> colors = new ArrayList<>();
        String storredString = PreferenceStore.getInstance().getString("painter_4_colors");
        // A null preference means nothing was saved yet, so the default palette is used. If the
        // stored text fails to parse, the exception is logged and only entries read before the
        // failure are kept.
        if (storredString != null) {
            try {
                JSONArray list = new JSONArray(storredString);
                for (int i = 0; i < list.length(); i++) {
                    String value = (String) list.get(i);
                    colors.add(value);
                }
            } catch (JSONException e) {
                DebugLog.logException(e);
            }
        } else {
            colors = ColorUtils.createPalette();
        }

        // Numbers swatch titles from 1 and caps the list at six. After the sixth swatch i becomes
        // 7 and the loop breaks, so ten stored colors show as swatches 1 to 6.
        int i = 1;
        for (final String color : colors) {
            SelectionItem newItem = new SelectionItem(color);
            newItem.setValue(color);
            newItem.setTitle(String.format(Locale.US, "%s %d", Localizer.localize("Swatch"), i));
            validItems.add(newItem);

            i++;
            if (i > 6) {
                break;
            }
        }
        setSelectionItems(validItems);
    }

    /**
     * Writes every item except slot 0 in the array format loadSwatches reads back. Slot 0 is found
     * by identity, not by value.
     */
    private void saveSwatches() {
        JSONArray array = new JSONArray();
        for (SelectionItem item : (List<SelectionItem>) this.items) {
            if (item == this.items.get(0)) {
                // the first item holds the current color, not a swatch
                continue;
            }
            array.put(item.getValue());
        }
        String jstr = array.toString();
        PreferenceStore.getInstance().putString("painter_4_colors", jstr);
    }

    @Override
    protected int getItemWidth() {
        return DeviceInfo.dpToPx(55);
    }

    @Override
    public Bitmap createItemBitmap(SelectionItem item) {
        // Each preview is a 16 by 9 bitmap filled with the item's color. Color.parseColor throws
        // IllegalArgumentException for a value it cannot parse.
        int w = 16;
        int h = 9;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor((String) item.getValue()));
        return bitmap;
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        if (colorListener != null) {
            colorListener.onColorChanged((String) item.getValue());
        }
    }

    @Override
    protected String getItemLabel(SelectionItem item) {
        return Localizer.localizeLabel("Color");
    }

    /**
     * Puts the color into slot 0, redraws it and selects it, so the current color shows even when
     * it matches no swatch.
     */
    public void setColor(String color) {
        SelectionItem itemInvalid = (SelectionItem) this.items.get(0);
        itemInvalid.setValue(color);
        this.notifyItemChanged(itemInvalid);
        this.setSelectedIdentifier(color);
    }

    public void setColorSelectionViewListener(ColorSelectionListener l) {
        colorListener = l;
    }

    private void showColorPicker(String color) {
        // The picker opens on the selected item's color. If slot 0 is selected, the picked color
        // is shown and reported but not saved, because saveSwatches skips that slot.
        ColorPickerView colorPicker = new ColorPickerView(getContext(), null, ColorUtils.parseHexColor(color));
        PopupContainer indicator = new PopupContainer(getContext(), null, colorPicker);
        indicator.tag = "CAColorPaletteSelectionView 213";
        colorPicker.setColorPickerListener(new ColorPickerView.ColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                indicator.hide();
                String hexColor = ColorUtils.toHexString(color);
                DebugLog.logDebugFormat("Color selected: %s", hexColor);
                SelectionItem item = getSelectedItem();
                item.setValue(hexColor);
                notifyItemChanged(item);
                saveSwatches();
                if (colorListener != null) {
                    colorListener.onColorChanged(hexColor);
                }
            }
        });
        indicator.show();
    }

    /**
     * Makes the caller's toggle visible, labels it Edit and makes it open the picker for whichever
     * item is selected when it is clicked.
     */
    public void setColorPickerButton(CAToggleButton button) {
        button.setVisibility(View.VISIBLE);
        button.tintAlways = false;
        button.setTintColor(getResources().getColor(R.color.cm_red));
        button.setText(Localizer.localizeLabel("Edit"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebug("Color Picker selected.");
                final SelectionItem item = getSelectedItem();
                String value = (String) item.getValue();
                showColorPicker(value);
            }
        });
    }
}
