package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Project;

import app.core.FileManager;
import app.core.LocalBroadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.welvilin.stopmotionstudio.R;

import java.util.Hashtable;

/**
 * Foreground overlay view rendered on top of the preview surface.
 *
 * <p>If the project has a foreground image set it is displayed over the preview.
 * The view is updated in response to foreground-change broadcasts.</p>
 */
public class CAPreviewForegroundView extends AppCompatImageView {

    /**
     * Project model, set via {@link #setMovie(Project)}.
     */
    Project movie;

    /**
     * Shows the project's foreground image if the project has one, otherwise clears it.
     */
    private void updateForeground() {
        // Only the presence of a foreground is checked; the image is always loaded under the fixed
        // name foreground.png.
        if (movie.getForeground() != null) {
            Bitmap theImage = movie.loadImage("foreground.png");

            setForegroundBitmap(theImage);
        } else {
            setForegroundBitmap(null);
        }
    }

    /**
     * Constructs a new foreground view and makes the internal {@link android.widget.ImageView} visible.
     *
     * @param context application context
     * @param attrs   inflated XML attribute set
     */
    public CAPreviewForegroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // findViewById returns null if this ID is not found in this view's hierarchy, and
        // setVisibility would then throw.
        ImageView theFGImage = (ImageView) this.findViewById(R.id.camoviefilm_frame_preview__foreground);
        theFGImage.setVisibility(View.VISIBLE);
    }


    /**
     * Unregisters broadcast receivers to prevent leaks.
     *
     * @see LocalBroadcaster#removeObservers(Object, Context)
     */
    public void stopObserving()
    {
        LocalBroadcaster.removeObservers(this, this.getContext());
    }

    /**
     * Binds the view to {@code aMovie} and registers for foreground-change broadcasts.
     *
     * @param aMovie the project model
     */
    public void setMovie(Project aMovie) {
        movie = aMovie;

        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationDidChangeForeground", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> data = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                // Without a payload the foreground is re-read from the project instead.
                if (data != null) {
                    // FOREGROUND names the image; the shared cache is tried before the project.
                    String fgImage = (String) data.get("FOREGROUND");
                    // Try the shared image store first, then the project.
                    Bitmap theImage = FileManager.getInstance().loadAssetBitmap(fgImage, null);
                    // The project is read only on a cache miss; a null result clears the displayed
                    // image.
                    if (theImage == null) {
                        theImage = movie.loadImage(fgImage);
                    }
                    setForegroundBitmap(theImage);
                } else {
                    updateForeground();
                }
            }
        });

        // Shows the current state before any broadcast arrives.
        updateForeground();
    }

    /**
     * Sets the displayed bitmap (or {@code null} to clear).
     *
     * @param theImage foreground bitmap to display, or {@code null}
     */
    private void setForegroundBitmap(Bitmap theImage) {
        setImageBitmap(theImage);
    }
}
