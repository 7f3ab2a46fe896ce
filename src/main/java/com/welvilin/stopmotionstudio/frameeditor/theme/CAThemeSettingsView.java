package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.model.MovieRecord;

/**
 * A container for the five theme-related selectors.
 */
public class CAThemeSettingsView extends LinearLayout {

    public CAThemeSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflate the view (xml).
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cathemesettingsview, this);
    }

    /**
     * Hands one MovieRecord to all five selectors, and they write into it directly. Call this
     * before any selection, because each selector's onItemSelected uses the record it was given.
     * Each child's setSettings reads its own keys to pick its initial item.
     */
    public void setSettings(MovieRecord settings)
    {
        // Set movie record to foreground selection.
        CAForegroundSelectionView foregroundSelectionView = (CAForegroundSelectionView) findViewById(R.id.cathemesettings_foregroundselectionview);
        foregroundSelectionView.setSettings(settings);

        // Set movie record to theme selection.
        CAThemeSelectionView themeSelectionView = (CAThemeSelectionView) findViewById(R.id.cathemesettings_themeselectionview);
        themeSelectionView.setSettings(settings);

        // Set movie record to fade selection.
        CAFadeSelectionView fadeSelectionView = (CAFadeSelectionView) findViewById(R.id.cathemesettings_fadeselectionview);
        fadeSelectionView.setSettings(settings);

        // Set movie record to mask selection.
        CAMaskSelectionView maskSelectionView = (CAMaskSelectionView) findViewById(R.id.cathemesettings_maskselectionview);
        maskSelectionView.setSettings(settings);

        // Set movie record to movie effects selection.
        CAMovieEffectSelectionView movieEffectsSelectionView = (CAMovieEffectSelectionView) findViewById(R.id.cathemesettings_movieeffectsselectionview);
        movieEffectsSelectionView.setSettings(settings);
    }
}
