/*
 * Builds a camera settings panel from cacamerasettingsview whose settings group starts hidden and
 * is shown or hidden by a button; the button's selected state mirrors whether the group is shown.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.R;

public class CACameraSettingsView extends LinearLayout
{
    public CACameraSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflate the view (xml).
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views to this LinearLayout, so
        // findViewById on this view finds them.
        inflater.inflate(R.layout.cacamerasettingsview, this);

        // Hide the settings group by default.
        findViewById(R.id.cacamerasettings_settingsgroup).setVisibility(View.INVISIBLE);

        // Add a listener to the show/hide settings button.
        final ImageButton settingsButton = (ImageButton) findViewById(R.id.cacamerasettings_settingsbutton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View settingsGroup = findViewById(R.id.cacamerasettings_settingsgroup);
                // Only INVISIBLE counts as hidden; a group set to GONE elsewhere would be treated
                // as shown and switched to INVISIBLE.
                if(settingsGroup.getVisibility() == View.INVISIBLE)
                {
                    settingsGroup.setVisibility(View.VISIBLE);
                    settingsButton.setSelected(true);
                }
                else
                {
                    settingsGroup.setVisibility(View.INVISIBLE);
                    settingsButton.setSelected(false);
                }
            }
        });

    }
}
