package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal gallery of pages with a row of dots under them; the dot of the first visible page is
 * filled.
 */
public class CAPageIndicatorGallery extends RecyclerView {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CAPageIndicatorGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                invalidate();
            }
        });
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (count < 2)
            return;
        int page = getLayoutManager() instanceof LinearLayoutManager
                ? ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() : 0;
        float radius = getResources().getDisplayMetrics().density * 3;
        float spacing = radius * 4;
        float x = (getWidth() - spacing * (count - 1)) / 2f;
        float y = getHeight() - radius * 3;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == page ? Color.WHITE : Color.argb(100, 255, 255, 255));
            canvas.drawCircle(x + i * spacing, y, radius, dotPaint);
        }
    }
}
