/*
 * Static helpers that fetch drawables through AppCompat's ResourceManagerInternal and color state
 * lists through ContextCompat, each by resource id for a given context.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

public abstract class ResourceHelper {

    public static Drawable getDrawable(Context context, int resourceId) {
        return ResourceManagerInternal.get().getDrawable(context, resourceId);
    }

    public static ColorStateList getColorStateList(Context context, int resourceId) {
        return ContextCompat.getColorStateList(context, resourceId);
    }
}
