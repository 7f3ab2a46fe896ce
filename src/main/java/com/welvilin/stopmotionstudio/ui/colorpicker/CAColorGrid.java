/*
 * Grid of tappable color cells. The top row holds grays; in the rows below, hue runs across the
 * columns and saturation falls down the rows, at full brightness. The cells are built once, on
 * first attach, from the column and row counts, and sized in onLayout to fill the view evenly. A
 * tap marks that cell selected and reports its color. setColor selects a cell by exact color
 * without notifying the listener.
 */
package com.welvilin.stopmotionstudio.ui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.widget.AppCompatButton;

public class CAColorGrid extends GridLayout {

    // assigned in onAttachedToWindow.
    Rect grid;
    private OnColorSelectedListener colorListener;
    private ColorCell selectedButton;
    /**
     * Scratch HSV array reused by colorAt, so each call overwrites it.
     */
    private final float[] hsv = new float[] { 1f, 1f , 1f};

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public CAColorGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a column to degrees. With 10 columns, x = 9 gives 324, so 360 is never reached.
     */
    private float hueAt(float x) {
        return (x - grid.left) * 360f / grid.width();
    }

    /**
     * Row 0 is fully saturated, and saturation drops by 1/grid.height() per row. With 4 color
     * rows, y = 3 gives 0.25.
     */
    private float saturationAt(float y) {
        return 1f - 1f / grid.height() * (y - grid.top);
    }

    /**
     * At most one cell is selected at a time. Passing null clears the selection.
     */
    private void setSelectedButton(ColorCell selected) {
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }

        selectedButton  = selected;

        if (selected == null) {
            return;
        }

        selectedButton.setSelected(true);
    }

    static class ColorCell extends AppCompatButton {

        private final int color;
        private final Paint fillPaint = new Paint();

        Rect bounds = new Rect(0,0,0,0);

        public ColorCell(Context context, int color) {
            super(context);
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Style and color are reset on each draw because the selected branch leaves the shared
            // paint as a black stroke.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);

            // The selection outline is 20% of the cell's smaller side.
            float minSide = Math.min(getWidth(),getHeight());

            bounds.set(0,0,getWidth(),getHeight());
            canvas.drawRect(bounds, fillPaint);

            if (isSelected()) {
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setColor(Color.BLACK);
                fillPaint.setStrokeWidth(minSide*0.2f);
                canvas.drawRect(bounds,fillPaint);
            }
        }
    }

    /**
     * Coordinates are clamped to the grid, so values outside it take the edge hue or saturation.
     */
    protected int colorAt(int x, int y) {
        x = Math.max(grid.left, Math.min(x, grid.right));
        y = Math.max(grid.top, Math.min(y, grid.bottom));

        float hue = hueAt(x);
        float saturation = saturationAt(y);

        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = 1;

        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // right holds the column count, and bottom holds the number of color rows. That is one
        // less than the row count, because the gray row comes first.
        grid = new Rect(0,0,this.getColumnCount(), this.getRowCount() - 1);

        // Cells are made only on the first attach. Later attaches keep the existing cells but
        // still recompute grid.
        if (getChildCount() > 0) {
            return;
        }

        // add gray colors
        for(int i = 0; i < grid.right; i++) {
            // The cast applies before the multiply, so with 10 columns 255/10 truncates to 25 and
            // the grays run 0, 25, up to 225.
            int alpha = (int) (255.0f / grid.right) * i;
            ColorCell cell = new ColorCell(this.getContext(), Color.rgb(alpha, alpha, alpha));
            addView(cell);
        }

        for (int y = 0; y < grid.bottom; y++) {
            for (int x = 0; x < grid.right; x++) {
                int color = colorAt(x, y);
                ColorCell colorCell = new ColorCell(this.getContext(), color);
                addView(colorCell);
            }
        }

        // Register the listener for each cell
        for (int i = 0; i < getChildCount(); i++) {
            ColorCell cell = (ColorCell) getChildAt(i);

            cell.setOnClickListener(view -> {
                setSelectedButton(cell);
                int colorSelected = cell.getColor();
                if(colorListener != null) {
                    colorListener.onColorSelected(colorSelected);
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!changed) {
            return;
        }

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            // Each cell gets an equal share of the grid. A 1000 x 500 grid with 10 columns and 5
            // rows gives 100 x 100 cells.
            child.getLayoutParams().width = (right - left) / grid.right;
            child.getLayoutParams().height = (bottom - top) / (grid.bottom + 1);
            child.requestLayout();
        }
    }

    public void setColor(int color) {

        // this search is inefficient, but good enough.
        // not expecting this call to be often.
        for(int i = 0; i < this.getChildCount(); i++) {
            ColorCell cell = (ColorCell) getChildAt(i);
            if(cell.getColor() == color) {
                setSelectedButton(cell);
                return;
            }
        }
        // deselect current button
        setSelectedButton(null);
    }

    public void setColorGridListener(OnColorSelectedListener listener) {
        colorListener = listener;

    }
}
