/*
 * Draws square badge bitmaps: a rounded rectangle fill with either white centred text or a
 * white-tinted drawable inset by a padding. The instance helpers load an icon resource or take a
 * text and call createBadge with a 100 by 100 size, padding 15 and corner radius 15.
 */
package app.ui.dialogs;

import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Badge renderer.
 */
public class RoundedBadgeRenderer {
    private Context context;

    public RoundedBadgeRenderer(final Context context) {
        this.context = context;
    }

    public static Bitmap createBadge(final Context context, final Drawable drawable, final String text, final SizeD size, int backgroundColor, int imagePadding, int badgeRoundedCorner, int textColor) {
        int width = (int) size.getWidth();
        int height = (int) size.getHeight();
        // A new ARGB_8888 bitmap starts fully transparent, so the area outside the rounded corners
        // stays clear.
        Bitmap badge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(badge);
        Paint paint = new Paint();

        // Draw the background
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, width, height);
        Path clipPath = new Path();
        // The fill colour is the last argument; the helpers below pass their backgroundColor
        // there, and badgeRoundedCorner serves as both corner radii.
        clipPath.addRoundRect(rect, badgeRoundedCorner, badgeRoundedCorner, Path.Direction.CW);
        canvas.drawPath(clipPath, paint);

        // Draw the text .. if set.
        if (text != null) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(45);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text is centred at x 50 with its baseline at 50 + 45 × 0.35 = 65.75, the middle of a
            // 100-pixel badge; other sizes keep these fixed positions.
            canvas.drawText(text, 50, 50 + paint.getTextSize() * .35f, paint);
        }

        // Draw the drawble .. if set.
        if (drawable != null) {
            // With size 100 and padding 15 the drawable spans 15 to 85 on both axes, a 70 by 70
            // pixel box.
            drawable.setBounds(imagePadding, imagePadding, width - imagePadding, height - imagePadding);
            drawable.setTint(Color.WHITE);
            drawable.draw(canvas);
        }

        return badge;
    }

    public Bitmap createIconBadge(final int resourceId, final int backgroundColor) {
        Drawable icon = ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
        return createBadge(context, icon,
                null,
                new SizeD(100, 100),
                Color.WHITE,
                15,
                15, backgroundColor);
    }

    public Bitmap createIcon(final int resourceId, final int backgroundColor) {
        return createIconBadge(resourceId, backgroundColor);
    }

    public Bitmap createTextBadge(final String text, final int backgroundColor) {
        return createBadge(context, null,
                text,
                new SizeD(100, 100),
                Color.WHITE,
                15,
                15, backgroundColor);
    }
}
