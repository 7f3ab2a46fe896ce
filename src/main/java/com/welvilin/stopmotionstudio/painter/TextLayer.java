/*
 * Shows editable text through a TextView it owns and keeps its settings (text, hex color, font
 * name, size, style, alignment) in fields that the setters mirror into that view. A separate
 * 160×160 bitmap holds a thumbnail that renderText redraws. saveState writes position, rotation
 * and font size relative to the layer frame; applyState reads them back and then replays every
 * field through the setters so the view matches. A double tap opens an edit dialog, gated on a
 * purchase check, and the entered text is filtered by WordMasker before it replaces the current
 * text.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.ColorUtils;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.Localizer;
import app.core.SizeD;
import app.core.WordMasker;

import app.store.StoreManager;
import app.store.StoreView;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import data.DataArray;
import data.DataFloat;
import data.PropertyMap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

public class TextLayer extends PainterLayer {
    /**
     * saveState stores the ordinal, so reordering these constants changes how saved layers load.
     */
    public enum TextStyle
    {
        Regular,
        Italic,
        Bold,
        Bold_Italic
    }
    /**
     * Also stored by ordinal in saveState and read back by index in applyState, so constant order
     * is part of the saved format.
     */
    public enum TextAlignment
    {
        Left,
        Center,
        Right
    }
    private String text;
    private String colorHex;
    private String fontName;
    /**
     * Base size before transform scaling. onTransform multiplies it by scale without changing it,
     * and TextView.setTextSize(float) reads it as scaled pixels.
     */
    private int fontSize;
    private TextStyle style;
    private TextAlignment alignment;
    private TextView textView;
    /**
     * Layer size used to convert pixel translations and text sizes to and from frame-relative
     * values in saveState and applyState.
     */
    SizeD frame;
    /**
     * Thumbnail surface, allocated once in the constructor and redrawn in place by renderText.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    public TextLayer(Context context, SizeD frame){
        super(context,frame);
        this.frame = frame;
        this.fontName = "Open Sans";
        this.colorHex = "#ffffff";
        this.alignment = TextAlignment.Center;
        this.text = Localizer.translate("Double Tap to Edit");
        this.style = TextStyle.Regular;
        this.fontSize = 25;

        this.textView = new TextView(context);
        this.textView.setText(this.text);
        this.textView.setTextSize(this.fontSize);
        this.textView.setTypeface(FileManager.getInstance().findTypeface(this.fontName));
        this.textView.setTextColor(Color.parseColor(this.colorHex));
        this.textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        this.textView.setGravity(Gravity.CENTER);
        this.textView.setEnabled(false);
        this.addView(this.textView);

        // A fixed 160×160 thumbnail. getThumbnail returns this same object, so every render
        // overwrites what earlier callers hold.
        bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // Draws the first thumbnail so getThumbnail has content straight after construction.
        this.renderText();
    }

    /**
     * Fills the bitmap with a dark background, lays the text out centred in a column as wide as
     * the canvas at 20 px, then shifts it down so the block is vertically centred. For example, a
     * 40 px tall layout is drawn from y = 80 − 20 = 60.
     */
    private void renderText(){
        // render image data
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.parseColor("#222233"));
        // The full-size fill wipes the previous render, because the canvas and bitmap are reused
        // between calls.
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), textPaint);
        textPaint.setColor(Color.parseColor(this.colorHex));
        textPaint.setTypeface(FileManager.getInstance().findTypeface(this.fontName));
        textPaint.setTextSize(20);
        StaticLayout textLayout = new StaticLayout(this.text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        Rect bounds = new Rect();
        textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
        // save and restore keep the translation from building up across calls on the shared
        // canvas.
        canvas.save();
        canvas.translate(0, bitmap.getHeight()/2 - textLayout.getHeight()/2);
        textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDoubleTap() {
        this.showEditDialog(this.getContext());
    }

    @Override
    protected void onTransform(float x, float y, float scale) {
        // Translation is in pixels. Text size is recomputed from the base fontSize on each call,
        // so repeated transforms don't compound the scale.
        this.textView.setTranslationX(x);
        this.textView.setTranslationY(y);
        this.textView.setTextSize(fontSize * scale);
    }

    /**
     * Get the angle used in the transformation.
     */
    @Override
    public float getAngle(){
        // Returned in degrees from the view's rotation. saveState stores radians.
        return this.textView.getRotation();
    }
    /**
     * Set the angle used in the transformation.
     */
    @Override
    public void setAngle(float angle){
        // The angle goes in as degrees. saveState converts it to radians and applyState converts
        // it back.
        this.textView.setRotation(angle);
    }

    /**
     * Get the type of the layer.
     */
    @Override
    public LayerType getPainterLayerType(){
        return LayerType.Text;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return colorHex;
    }

    public String getTextFont() {
        return fontName;
    }

    public TextAlignment getTextLayerAlignment() {
        return alignment;
    }

    public TextStyle getTextStyle() {
        return style;
    }

    @Override
    public Bitmap getThumbnail(){
        // Re-rendered on each request, because setTextColor and setTextFont change only the
        // TextView and not the bitmap.
        this.renderText();
        return this.bitmap;
    }

    @Override
    public void loadState(PropertyMap values){
        this.applyState(values);
    }

    /**
     * Save the custom properties of the PainterLayer.
     */
    @Override
    public PropertyMap saveState(){
        PropertyMap values = super.saveState();

        // Translation counts from the view's rest position, so adding half the frame size turns
        // zero translation into the frame centre.
        RelativePosition center = new RelativePosition(this.textView.getTranslationX() + (float) this.frame.getWidth() * 0.5f, this.textView.getTranslationY() + (float) this.frame.getHeight() * 0.5f);
        values.putNested("center",center.toRelativePoint(this.frame));
        // Width, height and scale are always written as 1. Size is carried by fontsize instead.
        values.putValue("width", 1);
        values.putValue("height", 1);
        values.putValue("scale", 1);
        // Converts degrees to radians; for example, 90° is stored as about 1.571.
        values.putValue("angle", (float)(this.textView.getRotation() * Math.PI / 180));
        // getTextSize is in pixels, so this stores a fraction of the frame width; for example, 50
        // px on a 1000 px frame is stored as 0.05.
        values.putValue("fontsize", this.textView.getTextSize() / this.frame.getWidth());
        values.putValue("text", this.text);
        values.putNested("text-color", ColorUtils.toColorMap(Color.parseColor(this.colorHex)));
        values.putValue("fontname", this.fontName);
        values.putValue("text-alignment", this.alignment.ordinal());
        values.putValue("text-style", this.style.ordinal());
        return values;
    }

    /**
     * Apply custom properties to the layer.
     * @param values - Properties to apply to the layer.
     */
    @Override
    public void applyState(PropertyMap values){
        super.applyState(values);
        // Missing keys leave the current field values in place. Defaults come from the constructor
        // or from an earlier applyState.
        if (values.hasKey("center")){
            // Expects a two-element array of DataFloat values, x first, then y.
            DataArray da = (DataArray) values.getArray("center");
            float left = ((DataFloat)da.get(0)).getValue();
            float top = ((DataFloat)da.get(1)).getValue();
            // Inverse of saveState. A relative value of 0.5 means zero translation, and left
            // 0.6 on a 1000 px frame gives 100.
            this.setTransform((left - 0.5f)*(float) this.frame.getWidth(),(top - 0.5f) * (float) this.frame.getHeight(),1,0);
        }

        if (values.hasKey("angle")){
            DataFloat angle = (DataFloat)values.get("angle");
            // Radians back to degrees; for example, 1.571 becomes about 90.
            float degrees = (float)(angle.getValue() * (180 / Math.PI));
            this.textView.setRotation(degrees);
        }

        if (values.hasKey("text"))
            this.text = values.get("text").toString();
        if (values.hasKey("text-color"))
            this.colorHex = ColorUtils.toHexString(ColorUtils.toArgb((PropertyMap)values.get("text-color")));
        if (values.hasKey("fontname"))
            this.fontName = values.get("fontname").toString();

        if (values.hasKey("fontsize")){
            DataFloat fs = (DataFloat)values.get("fontsize");
            // Inverts saveState. A value of 0.0537 on a 1000 px frame gives 53.7, which the int
            // cast truncates to 53 px before pxToDp converts it to dp for setTextFontSize.
            this.fontSize = (int)(fs.getRawValue() * this.frame.getWidth());
            this.fontSize = DeviceInfo.pxToDp(this.fontSize);
        }
        if (values.hasKey("text-alignment")){
            int v = ((DataFloat)values.get("text-alignment")).getIndex();
            // The index picks from values(), so it must be within the enum's range.
            this.alignment = TextAlignment.values()[v];
        }

        // Infers the style from the font name, and the italic check runs second, so a name
        // containing both words ends up Italic. A saved text-style value overrides either guess.
        if (this.fontName.toLowerCase().contains("bold"))
            this.style = TextStyle.Bold;
        if (this.fontName.toLowerCase().contains("italic"))
            this.style = TextStyle.Italic;
        if (values.hasKey("text-style")){
            int v = ((DataFloat)values.get("text-style")).getIndex();
            this.style = TextStyle.values()[v];
        }

        // Replays every field through its setter so the TextView and thumbnail match. setTextStyle
        // comes after setTextFont because it reloads the typeface and applies the style on top.
        this.setText(this.text);
        this.setTextColor(this.colorHex);
        this.setTextFont(this.fontName);
        this.setTextFontSize(this.fontSize);
        this.setTextLayerAlignment(this.alignment);
        this.setTextStyle(this.style);
    }

    public void setText(String text) {
        this.text = text;
        this.textView.setText(text);
        this.renderText();
    }

    public void setTextColor(String textColor) {
        this.colorHex = textColor;
        this.textView.setTextColor(Color.parseColor(textColor));
    }

    public void setTextFont(String font) {
        this.fontName = font;
        Typeface tf = FileManager.getInstance().findTypeface(this.fontName);
        this.textView.setTypeface(tf);
    }

    public void setTextFontSize(int fontSize) {
        this.fontSize = fontSize;
        this.textView.setTextSize(fontSize);
    }
    /**
     * Sets horizontal gravity with centred vertical gravity, then updateTextLayout swaps in the
     * layer's actual vertical alignment.
     */
    public void setTextLayerAlignment(TextAlignment alignment) {
        this.alignment = alignment;
        switch (alignment){
            case Left:
                this.textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case Right:
                this.textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                this.textView.setGravity(Gravity.CENTER);
                break;
        }
        this.updateTextLayout();
    }

    /**
     * Puts the vertical alignment into the TextView's gravity, keeping the horizontal part.
     */
    protected void updateTextLayout() {
        int vertical = Gravity.CENTER_VERTICAL;
        if (this.getVerticalAlignment() == VerticalAlignment.Top)
            vertical = Gravity.TOP;
        if (this.getVerticalAlignment() == VerticalAlignment.Botton)
            vertical = Gravity.BOTTOM;
        // For example, Left alignment with a Top vertical alignment keeps the horizontal bits from
        // START and replaces CENTER_VERTICAL with TOP.
        this.textView.setGravity((this.textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | vertical);
    }

    @Override
    protected void onVerticalAlignmentChanged() {
        this.updateTextLayout();
    }

    public void setTextStyle(TextStyle style) {
        this.style = style;

        // The typeface is fetched again from fontName each time, so the style always builds on the
        // current font rather than on an earlier styled typeface.
        Typeface tf = FileManager.getInstance().findTypeface(this.fontName);
        int typefaceStyle = Typeface.NORMAL;
        switch(this.style){
            case Italic:
                typefaceStyle = Typeface.ITALIC;
                break;
            case Bold:
                typefaceStyle = Typeface.BOLD;
                break;
            case Bold_Italic:
                typefaceStyle = Typeface.BOLD | Typeface.ITALIC;
                break;
        }

        // setTypeface with a style lets Android synthesize bold or italic when the font lacks that
        // face. Regular maps to Typeface.NORMAL.
        this.textView.setTypeface(tf, typefaceStyle);
    }

    public void showEditDialog(Context context) {
        // Without the purchase the store view is shown and no dialog opens, so the text stays
        // unchanged.
        if (!StoreManager.getInstance().isFeaturePackPurchased()){
            StoreView.show(this.getContext());
            return;
        }
        final  FrameLayout fl = new FrameLayout(context);
        final EditText editText = new EditText(context);
        editText.setBackgroundResource(R.drawable.text_line);
        editText.setText(this.text);
        editText.setTextColor(context.getColor(R.color.myblack));
        fl.addView(editText);
        editText.setPadding(DeviceInfo.dpToPx(15),DeviceInfo.dpToPx(5),DeviceInfo.dpToPx(15),DeviceInfo.dpToPx(5));
        fl.setPadding(DeviceInfo.dpToPx(20),DeviceInfo.dpToPx(5),DeviceInfo.dpToPx(20),DeviceInfo.dpToPx(5));

        final CAAlertView avc = new CAAlertView(context);
        avc.setCustomView(fl);
        avc.setTitle(Localizer.translate("Edit Text"));
        avc.setPositiveButton(Localizer.translate("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On OK the entered text is run through WordMasker, and setText then updates the
                // field, the view and the thumbnail.
                String newText = editText.getText().toString();
                // The cast requires the context passed in to be an Activity.
                WordMasker wm = new WordMasker((Activity)context);
                newText = wm.maskWords(newText);
                setText(newText);
            }
        });
        // Cancel does nothing, so the dialog closes with the layer's text unchanged.
        avc.setNegativeButton(Localizer.translate("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        avc.show();
    }
}
