/*
 * Builds an eight-tab panel that edits a ShapeLayer, where each shape is one character drawn in a
 * given font. The first four tabs offer glyph grids built from character strings paired with a
 * font name, and their tab icons are drawn into bitmaps at runtime. The last four tabs reuse the
 * vertical alignment, color, rotation and opacity editors, with drawable icons. Each tab view is
 * built the first time it is requested and then cached in a field; on every createTabView call it
 * is re-synced from layer and given a listener, so layer must be set before any tab is shown. Each
 * selection writes straight back to the layer.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.FileManager;
import app.core.Localizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;
import java.util.List;

public class ShapeConfiguration extends ConfigurationContent {


    /**
     * Must be assigned before createTabView runs, because every tab reads it or writes to it.
     */
    public ShapeLayer layer;
    /**
     * Cached tab views. Each is built on its first request in createTabView and reused afterwards,
     * so a view keeps its own state across tab switches.
     */
    private ShapeSelectionView bubbleView;
    private ShapeSelectionView arrowView;
    private ShapeSelectionView shapeImageView;
    private ShapeSelectionView blockView;
    private ColorPaletteView colorPicker;
    private ConfigurationSliderView rotationSlider;
    private VerticalAlignmentSelectionView verticalAlignmentView;
    private OpacityConfiguration opacitySlider;
    public ShapeConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns each character of the string into one ShapeItem, all in the same font, in string
     * order. A new list is allocated per call, but createTabView calls this only while bubbleView
     * is still null.
     */
    private List<ShapeItem> getSpechBubbleItems(){
        List<ShapeItem> itemsList = new ArrayList<ShapeItem>();
        // Every character becomes one item, including the escaped quote and backslash, so editing
        // this string adds or removes glyphs in the tab.
        String chars = "()+#:%\"xv{\\PNRTJs";
        for (int i = 0; i<chars.length(); i++){
            Character c = chars.charAt(i);
            ShapeItem si = new ShapeItem();
            // Concatenating with an empty string turns the boxed char into a one-character String,
            // which the layer later receives through setText.
            si.text = c + "";
            si.fontName = "CarrBalloons";
            itemsList.add(si);
        }
        return itemsList;
    }

    /**
     * Same pattern as the speech bubbles: one ShapeItem per character, all tagged with one arrow
     * font.
     */
    private List<ShapeItem> getArrows(){
        List<ShapeItem> itemsList = new ArrayList<ShapeItem>();
        String chars = "!\"#$%&'()*+,-./01234;:=>?@STUVWXYZ[\\]~^abcdefghijkoqrstuvwxyz{|}";
        for (int i = 0; i<chars.length(); i++){
            Character c = chars.charAt(i);
            ShapeItem si = new ShapeItem();
            si.text = c + "";
            si.fontName = "PWFreeArrows";
            itemsList.add(si);
        }
        return itemsList;
    }

    /**
     * Concatenates three runs into one list, first the Comicfx glyphs, then symbols-rock, then
     * Tombats. Each item carries its own font name, so picking an item also switches the layer's
     * font.
     */
    private List<ShapeItem> getShapeImages(){
        List<ShapeItem> itemsList = new ArrayList<ShapeItem>();
        String chars = "ABDEFGHI";
        for (int i = 0; i<chars.length(); i++){
            Character c = chars.charAt(i);
            ShapeItem si = new ShapeItem();
            si.text = c + "";
            si.fontName = "Comicfx";
            itemsList.add(si);
        }
        // The chars variable is reused for the second font's run. Items are appended after the
        // first run, so list positions shift if the first string changes.
        chars = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrstuvwxyz";
        for (int i = 0; i<chars.length(); i++){
            Character c = chars.charAt(i);
            ShapeItem si = new ShapeItem();
            si.text = c + "";
            si.fontName = "symbols-rock";
            itemsList.add(si);
        }

        chars = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrtuvwxyz";
        for (int i = 0; i<chars.length(); i++){
            Character c = chars.charAt(i);
            ShapeItem si = new ShapeItem();
            si.text = c + "";
            si.fontName = "Tombats";
            itemsList.add(si);
        }


        return itemsList;
    }

    /**
     * One ShapeItem per character, all in the Elbow-c64 font, for the fourth glyph tab.
     */
    private List<ShapeItem> getBlocks(){
        List<ShapeItem> itemsList = new ArrayList<ShapeItem>();
        String chars = "ABCDEFHIJKLMNOPQRSTUVWXYZabcdefghijkopqrtuvwxyz";
        for (int i = 0; i<chars.length(); i++){
            Character c = chars.charAt(i);
            ShapeItem si = new ShapeItem();
            si.text = c + "";
            si.fontName = "Elbow-c64";
            itemsList.add(si);
        }
        return itemsList;
    }

    @Override
    public int getTabCount() {
        // Must match the cases in createTabView. Indices 0–3 get their icons from getTabIcon and 4–7
        // from getIconResource.
        return 8;
    }

    @Override
    public Drawable getTabIcon(int index) {
        // Draws the icon into an 80×80 bitmap as white, 60 px anti-aliased text. It is centred
        // horizontally at x = 40, and its baseline sits at y = 70 (height 80 minus 10).
        Bitmap bMap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bMap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setColor(Color.WHITE);
        paint.setTextSize(60);
        paint.setTextAlign(Paint.Align.CENTER);


        String text = "";
        String fontName = "";
        // Each glyph tab's icon is one character in the same font as that tab's items, so the icon
        // previews the tab's content.
        switch (index){
            case 0:
                text = "(";
                fontName = "CarrBalloons";
                break;
            case 1:
                text = ".";
                fontName = "PWFreeArrows";
                break;
            case 2:
                text = "O";
                fontName = "symbols-rock";
                break;
            case 3:
                text = "w";
                fontName = "Elbow-c64";
                break;
        }
        // The typeface is looked up by the same name strings that ShapeItem.fontName carries,
        // through the FileManager singleton.
        paint.setTypeface(FileManager.getInstance().findTypeface(fontName));
        canvas.drawText(text, bMap.getWidth() / 2, bMap.getHeight() - 10, paint);
        // Passing the view's resources gives the drawable the display's density for scaling.
        Drawable image = new BitmapDrawable(this.getResources(),bMap);
        return image;
    }

    @Override
    public int getTabIconRes(int index) {
        // Glyph tabs return 0 because their icons come from getTabIcon. Later tabs are offset by
        // 4, so index 6 maps to the rotate icon.
        if (index < 4)
            return 0;

        // The list is rebuilt on each call. Its order lines up by position with cases 4–7 of
        // createTabView, and index − 4 must fall within 0–3.
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.ic_vertical_align_center_white_36dp);
        icons.add(R.drawable.ic_linear_scale_white_36dp);
        icons.add(R.drawable.ic_rotate_right_white_36dp);
        icons.add(R.drawable.ic_opacity_white_36dp);
        return icons.get(index - 4);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Shape";
    }

    @Override
    public ViewGroup createTabView(int index) {
        // Hides the shared toggleTwo button on every tab switch. Only the color tab hands it to
        // the color picker as its picker button.
        toggleTwo.setVisibility(View.INVISIBLE);
        switch (index){
            case 0:
                if (this.bubbleView == null)
                    this.bubbleView = new ShapeSelectionView(this.getContext(), null, this.getSpechBubbleItems());
                this.bubbleView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(ShapeItem item) {
                        // Text is set before font, and both come from the same item, so the layer
                        // ends up with the glyph and its matching font.
                        layer.setText(item.text);
                        layer.setTextFont(item.fontName);
                    }
                });
                return this.bubbleView;
            case 1:
                if (this.arrowView == null)
                    this.arrowView = new ShapeSelectionView(this.getContext(), null, this.getArrows());
                this.arrowView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(ShapeItem item) {
                        layer.setText(item.text);
                        layer.setTextFont(item.fontName);
                    }
                });
                return this.arrowView;
            case 2:
                if (this.shapeImageView == null)
                    this.shapeImageView = new ShapeSelectionView(this.getContext(), null, this.getShapeImages());
                this.shapeImageView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(ShapeItem item) {
                        layer.setText(item.text);
                        layer.setTextFont(item.fontName);
                    }
                });
                return this.shapeImageView;
            case 3:
                if (this.blockView == null)
                    this.blockView = new ShapeSelectionView(this.getContext(), null, this.getBlocks());
                this.blockView.setShapeSelectionViewListener(new ShapeSelectionView.ShapeSelectionListener() {
                    @Override
                    public void onShapeSelected(ShapeItem item) {
                        layer.setText(item.text);
                        layer.setTextFont(item.fontName);
                    }
                });
                return this.blockView;
            case 4:
                if (this.verticalAlignmentView == null)
                    this.verticalAlignmentView = new VerticalAlignmentSelectionView(this.getContext(), null);
                // Pushes the layer's current alignment into the cached view before showing it, so
                // a reused view reflects the layer as it is now.
                this.verticalAlignmentView.setVerticalAlignment(this.layer.getVerticalAlignment());
                this.verticalAlignmentView.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentSelectionView.VerticalAlignmentSelectionListener() {
                    @Override
                    public void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment alignment) {
                        layer.setVerticalAlignment(alignment);
                    }
                });
                return this.verticalAlignmentView;
            case 5:
                if (this.colorPicker == null)
                    this.colorPicker = new ColorPaletteView(this.getContext(), null);
                // The picker receives toggleTwo each time this tab opens, right after the start of
                // createTabView made it invisible.
                this.colorPicker.setColorPickerButton(toggleTwo);
                // Color moves as a hex string in both directions: read here from getTextColor,
                // written back through setTextColor.
                this.colorPicker.setColor(this.layer.getTextColor());
                this.colorPicker.setColorSelectionViewListener(new ColorPaletteView.ColorSelectionListener() {
                    @Override
                    public void onColorChanged(String colorHex) {
                        layer.setTextColor(colorHex);
                    }
                });
                return this.colorPicker;
            case 6:
                // Unlike the other tabs, range, step, title and listener are set only on first
                // creation. Later calls only sync the slider's value.
                if (this.rotationSlider == null) {
                    this.rotationSlider = new ConfigurationSliderView(this.getContext(), null);
                    this.rotationSlider.minValue = -180;
                    this.rotationSlider.maxValue = 180;
                    this.rotationSlider.step = 10;
                    this.rotationSlider.currentValue = 0;
                    this.rotationSlider.title = Localizer.translate("Rotate");
                    this.rotationSlider.live = true;
                    this.rotationSlider.setSelectionViewListener(new ConfigurationSliderView.ValueChangeListener() {
                        @Override
                        public void onValueChanged(float value) {
                            layer.setAngle(value);
                        }
                    });
                    // Runs after range, step, title and live are assigned, so the rebuild sees the
                    // final configuration.
                    this.rotationSlider.rebuildItems();
                }
                // Re-syncs the slider to the layer's angle every time the tab is shown, even
                // though the slider itself is configured only once.
                this.rotationSlider.setValue(this.layer.getAngle(),false);
                return this.rotationSlider;
            case 7:
                if (this.opacitySlider == null)
                    this.opacitySlider= new OpacityConfiguration(this.getContext(), null);
                // Opacity is read from the layer's alpha before the listener is attached, and
                // changes go back through setAlpha.
                this.opacitySlider.setOpacity(this.layer.getAlpha());
                this.opacitySlider.setOpacitySelectionViewListener(new OpacityConfiguration.OpacityChangeListener() {
                    @Override
                    public void onOpacityChanged(float opacity) {
                        layer.setAlpha(opacity);
                    }
                });
                return this.opacitySlider;
        }
        // Indices outside 0–7 fall through to null, so callers must stay below getTabCount.
        return null;
    }
}
