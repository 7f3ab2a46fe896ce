/*
 * Hosts a two-tab theme editor: a theme tab with the selection views and an outline tab with a
 * CAOutlineView. Two text buttons switch the tabs; the active one takes the theme color and the
 * other turns black. Outline edits only set the outlineChanged flag, and a single
 * NotificationDidChangeOutline goes out later, when the user returns to the theme tab or presses
 * close all. setSettings hands one movie record to both tabs and should run before the user
 * interacts, since the child selectors write to that record.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.model.MovieRecord;
import app.core.LocalBroadcaster;
import com.welvilin.stopmotionstudio.ui.CAImageButton;

public class CAThemeSettingMainView extends LinearLayout {

    public CAThemeSettingMainView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflate the view (xml).
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cathemesettingsmainview, this);

        // The navigation bar buttons.
        final TextView themeBtn = (TextView) findViewById(R.id.cathememain_themebtn);
        final TextView outlineBtn = (TextView) findViewById(R.id.cathememain_outlinebtn);

        // Set the theme button state and listener.
        themeBtn.setTextColor(getResources().getColor(R.color.theme));
        themeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThemeTab();
            }
        });

        // Set the outline button and listener.
        outlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOutlineTab();
            }
        });

        // Set the close all button.
        final View closeAllButton = findViewById(R.id.cathememain_closeallbtn);
        closeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify updated theme.
                notifyOutlineChanged();
                // hide the main view.
                hide();
            }
        });

        // Set open close button.
        final CAImageButton openCloseButton = (CAImageButton) findViewById(R.id.cathememain_openclosebtn);
        openCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means close all is hidden: clicking a selected button shows close all
                // with the open icon and clears the selection, and clicking an unselected one does
                // the reverse.
                if(openCloseButton.isSelected() == true)
                {
                    openCloseButton.setImageResource(R.drawable.theme_view_btn_open);
                    closeAllButton.setVisibility(View.VISIBLE);
                    openCloseButton.setSelected(false);
                }
                else
                {
                    openCloseButton.setImageResource(R.drawable.theme_view_btn_close);
                    closeAllButton.setVisibility(View.GONE);
                    openCloseButton.setSelected(true);
                }
            }
        });
    }

    /**
     * The flag is cleared before sending, so repeated tab switches or close-all presses broadcast
     * only once for each batch of outline edits.
     */
    private void notifyOutlineChanged()
    {
        if(outlineChanged)
        {
            outlineChanged = false;
            LocalBroadcaster.send(getContext(), "NotificationDidChangeOutline");
        }
    }

    /**
     * 0 shows the theme tab and 1 the outline tab; any other number does nothing.
     */
    public void selectTab(int item)
    {
        switch(item)
        {
            case 0:
                showThemeTab();
                break;
            case 1:
                showOutlineTab();
                break;

            default:
                break;
        }
    }

    /**
     * Pending outline changes are sent before the outline view is hidden, so edits made on the
     * outline tab are announced when the user leaves it.
     */
    private void showThemeTab()
    {
        // Apply outline changes.
        notifyOutlineChanged();

        // Deactivate outline tab.
        final TextView themeBtn = (TextView) findViewById(R.id.cathememain_themebtn);
        final TextView outlineBtn = (TextView) findViewById(R.id.cathememain_outlinebtn);
        final View themeView = findViewById(R.id.cathemesettingsmain_themesettingsview);
        final View outlineView = findViewById(R.id.cathemesettingsmain_outlineview);

        // Activate theme tab.
        themeView.setVisibility(View.VISIBLE);
        outlineView.setVisibility(View.GONE);
        themeBtn.setTextColor(getResources().getColor(R.color.theme));
        outlineBtn.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Set by the outline view's listener and cleared by notifyOutlineChanged; true means at least
     * one outline edit has not been broadcast yet.
     */
    private boolean outlineChanged = false;

    /**
     * A new listener is registered on every visit to this tab and only raises outlineChanged;
     * mainViewListener, if set, is told each time the tab is shown.
     */
    private void showOutlineTab()
    {
        // Deactivate theme tab.
        final TextView themeBtn = (TextView) findViewById(R.id.cathememain_themebtn);
        final TextView outlineBtn = (TextView) findViewById(R.id.cathememain_outlinebtn);
        final View themeView = findViewById(R.id.cathemesettingsmain_themesettingsview);
        final CAOutlineView outlineView = (CAOutlineView) findViewById(R.id.cathemesettingsmain_outlineview);

        // Activate outline tab.
        outlineView.setVisibility(View.VISIBLE);
        themeView.setVisibility(View.GONE);
        outlineBtn.setTextColor(getResources().getColor(R.color.theme));
        themeBtn.setTextColor(Color.parseColor("#000000"));

        // Add the outline listener.
        outlineView.setCAOutlineViewListener(new CAOutlineView.OutlineChangeListener() {
            @Override
            public void onChanged() {
                outlineChanged = true;
            }
        });

        if(mainViewListener != null)
        {
            mainViewListener.onOutlineShown();
        }
    }

    public void hide()
    {
        // Only hides the view; unlike the close all button, it does not broadcast pending outline
        // changes.
        setVisibility(View.GONE);
    }

    /**
     * Both child views must exist in the inflated layout under these IDs with these types, or the
     * casts or calls throw; the outline view is bound to the same record the theme selectors edit.
     */
    public void setSettings(MovieRecord settings)
    {
        // Set movie record to theme settings.
        CAThemeSettingsView themeSettingsView = (CAThemeSettingsView) findViewById(R.id.cathemesettingsmain_themesettingsview);
        themeSettingsView.setSettings(settings);

        // Set movie record to outline settings.
        CAOutlineView CAOutlineView = (CAOutlineView) findViewById(R.id.cathemesettingsmain_outlineview);
        CAOutlineView.bind(settings);
    }

    // Main view listener interface ....................................
    public interface MainViewListener {
        void onOutlineShown();
    }

    // Main view main view listener ....................................
    protected MainViewListener mainViewListener;

    public void setCAThemeSettingMainViewListener(MainViewListener listener) {
        mainViewListener = listener;
    }
}
