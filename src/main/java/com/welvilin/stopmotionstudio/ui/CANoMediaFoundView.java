package com.welvilin.stopmotionstudio.ui;

import app.core.Localizer;
import app.ui.dialogs.RoundedBadgeRenderer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

/**
 * A view to inform the user about results that couldn't be loaded.
 */
public class CANoMediaFoundView extends LinearLayout {
    /**
     * The view starts as GONE, so it takes no layout space until show is called.
     */
    public CANoMediaFoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.no_media_found, this);
        setVisibility(View.GONE);
    }

    /**
     * Hide the view
     */
    public void hide(){
        setVisibility(View.GONE);
    }

    public void reset() {
        hide();
    }

    /**
     * Show the view with a given icon, title and message
     * @param icon  The icon to show.
     * @param title The title to show.
     * @param message The message to show.
     */
    public void show(int icon, String title, String message) {
        // Set the icon image.
        ImageView imageView = findViewById(R.id.no_media_found_image);
        RoundedBadgeRenderer iconRenderer = new RoundedBadgeRenderer(getContext());
        int primaryColor = getContext().getColor(R.color.colorPrimary);
        imageView.setImageBitmap(iconRenderer.createIconBadge(icon,primaryColor));

        // Set the title text.
        TextView titleTextView = findViewById(R.id.no_media_found_title);
        // The title and message are used as localization keys, so callers pass untranslated text.
        titleTextView.setText(Localizer.localize(title));

        // Set the message text.
        TextView messageTextView = findViewById(R.id.no_media_found_message);
        messageTextView.setText(Localizer.localize(message));

        // Show the view
        setVisibility(View.VISIBLE);
    }

    public void setContent(int icon, String title, String message) {
        show(icon, title, message);
    }

    /**
     * Show the view with the working text.
     */
    public void showWorking() {
        // The key uses the single ellipsis character, not three dots, and it must match the
        // localized table exactly.
        show(R.drawable.ic_workspace_365,"Working…","");
    }
}
