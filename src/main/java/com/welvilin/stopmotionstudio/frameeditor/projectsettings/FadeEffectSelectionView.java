/*
 * Lets the user pick a fade-in and a fade-out transition for a project from ten preset items, with
 * a tab bar choosing which of the two the list edits. loadSettings must run first: it stores the
 * project and seeds both indices from it, and applySettings writes them back. The list is rebuilt
 * on every tab switch, and a selected item's index goes into whichever field matches the selected
 * tab position. Each thumbnail is rendered by the fade preview renderer at the item's index.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.DeviceInfo;
import app.core.Localizer;
import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.frameeditor.CAPreviewFadeView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.project.Project;

/**
 * Fade effect selection view.
 */
public class FadeEffectSelectionView extends SelectionView {

    private Project movie;

    /* Current selected items */
    private int fadeInIndex;
    /**
     * Held apart from the list's own selection so that switching tabs can restore the choice made
     * for each tab; nothing reaches the project until applySettings.
     */
    private int fadeOutIndex;

    /* Main UI controls */
    private TabLayout tabs;

    public FadeEffectSelectionView(final Context context,
                                   final AttributeSet attrs) {
        super(context, attrs);
        populateFadeItems();
    }

    /**
     * Fill the collection with the fade in/fade out options.
     */
    private void populateFadeItems() {
        // Must equal the length of fadeNames; each index i selects the thumbnail identifier
        // thumb_fade_i.jpg and the name at that position.
        final int maxFadeMods = 10;
        final String[] fadeNames = new String[]{
                "None", "Black", "White", "Circle", "Reveal", "Doorway", "Wipe Left",
                "Wipe Right", "Wipe Up", "Wipe Down"
        };

        final List<SelectionItem> items = new ArrayList<SelectionItem>();

        for (int i = 0; i < maxFadeMods; i++) {
            // Locale.US keeps the digits in the file name ASCII whatever the device locale is.
            final String identifier = String.format(Locale.US, "thumb_fade_%d.jpg", i);
            final SelectionItem item = new SelectionItem(identifier);
            item.setLabel(Localizer.translate(fadeNames[i]));
            item.setIndex(i);
            items.add(item);
        }

        setSelectionItems(items);
    }

    @Override
    public Bitmap createThumbnail(SelectionItem item) {
        final int index = item.getIndex();
        // Thumbnails are 1.8 times as wide as tall; if dpToPx(48) returns 96, the size is 172.8 by
        // 96.
        final double thumbWidth = DeviceInfo.dpToPx(48) * 1.8;
        final double thumbHeight = DeviceInfo.dpToPx(48);
        // Item 3 passes a larger factor, 0.7, to the renderer; every other item uses 0.45.
        final float dFactor = index == 3 ? 0.7f : 0.45f;
        return CAPreviewFadeView.renderFade(new SizeD(thumbWidth, thumbHeight), dFactor, index);
    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        return "";
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // Position 0 is the fade-in tab added first in setMiddleTab; any other position writes the
        // fade-out index. setMiddleTab must have run before any selection, since tabs is unset
        // until then.
        if (tabs.getSelectedTabPosition() == 0) {
            fadeInIndex = item.getIndex();
        } else {
            fadeOutIndex = item.getIndex();
        }
    }

    @Override
    protected String getFeatureID() {
        return "stopmotion_movieeffects";
    }

    public void onHide() {

    }

    /**
     * Set the middle tab.
     * @param tb tab.
     */
    public void setMiddleTab(final TabLayout tb) {
        // Both tabs are added without auto-selection, and the fade-in tab is selected before the
        // listener is attached, so this first selection does not rebuild the list.
        this.tabs = tb;
        TabLayout.Tab tab = tabs.newTab();
        tab.setText(Localizer.localize("Fade In"));
        tab.setTag(0);
        this.tabs.addTab(tab, false);
        tab.select();
        tab = tabs.newTab();
        tab.setText(Localizer.localize("Fade Out"));
        tab.setTag(1);
        this.tabs.addTab(tab, false);

        this.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The list is rebuilt before the stored index is restored, so it shows the choice
                // kept for the newly selected tab.
                populateFadeItems();
                if (tabs.getSelectedTabPosition() == 0) {
                    setSelectedIndex(fadeInIndex);
                } else {
                    setSelectedIndex(fadeOutIndex);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Apply it to a project instance.
     */
    public void applySettings() {
        movie.setFadeInIndex(fadeInIndex);
        movie.setFadeOutIndex(fadeOutIndex);
    }

    public void loadSettings(final Project movie) {
        this.movie = movie;
        this.fadeInIndex = movie.getFadeInIndex();
        this.fadeOutIndex = this.movie.getFadeOutIndex();
        // Only the fade-in index is shown at first, matching the fade-in tab being the one
        // selected.
        setSelectedIndex(this.fadeInIndex);
    }

}
