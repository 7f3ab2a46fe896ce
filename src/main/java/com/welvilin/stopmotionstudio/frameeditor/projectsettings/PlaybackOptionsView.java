/*
 * Shows four playback toggles and keeps them as preference booleans. loadPlaybackOptions wires
 * each button and sets its state from the store, and savePlaybackOptions writes each button's
 * selected state back under the same key. The buttons' selected flags are the only state; a click
 * flips one and shows a hint, and nothing is stored until save is called. Load must run before
 * save for the buttons to start from the stored values.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.Localizer;
import app.core.PreferenceStore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

/**
 * Playback options view.
 */
public class PlaybackOptionsView extends FrameLayout {

    public PlaybackOptionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_playerconfig, this);
    }

    /**
     * Reset the view; discard changes.
     */
    public void reset() {

    }

    /**
     * Save the preferences.
     */
    public void savePlaybackOptions() {
        // Each key here must match the one read in loadPlaybackOptions; a mismatch would save
        // under one name and load the default from another.
        final ImageButton asLoopButton = findViewById(R.id.config_playasloop);
        PreferenceStore.getInstance().putBoolean("META_PLAY_ASLOOP", asLoopButton.isSelected());

        final ImageButton lastframesOnly = findViewById(R.id.config_play_lastframesonly);
        PreferenceStore.getInstance().putBoolean("META_PLAY_LASTFRAMESONLY", lastframesOnly.isSelected());

        final ImageButton playwithlive = findViewById(R.id.config_play_to_live);
        PreferenceStore.getInstance().putBoolean("META_PLAY_WITH_LIVE", playwithlive.isSelected());

        final ImageButton playtoblack = findViewById(R.id.config_play_to_black);
        PreferenceStore.getInstance().putBoolean("META_PLAY_TO_BLACK", playtoblack.isSelected());
    }

    /**
     * Load the options saved from preferences.
     */
    public void loadPlaybackOptions() {
        // The title also serves as a hint line: each click replaces it with a message for the new
        // state, and every load sets it back to the title.
        final TextView playerHint = findViewById(R.id.playback_title);
        playerHint.setText(Localizer.translate("Playback"));

        final ImageButton asLoopButton = findViewById(R.id.config_playasloop);
        asLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageButton button = (ImageButton) v;
                // The state is flipped first, then read to choose the hint for the new state.
                button.setSelected(!button.isSelected());
                playerHint.setText(Localizer.translate(button.isSelected() ?
                        "play_as_loop_enabled" : "play_as_loop_disabled"));
            }
        });
        // Looping defaults to on when no value is stored; the other three options default to off.
        asLoopButton.setSelected(PreferenceStore.getInstance().getBoolean("META_PLAY_ASLOOP", true));

        final ImageButton lastframesOnly = findViewById(R.id.config_play_lastframesonly);
        lastframesOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageButton button = (ImageButton) v;
                button.setSelected(!button.isSelected());
                playerHint.setText(Localizer.translate(button.isSelected() ?
                        "play_lastframesonly_enabled" : "play_lastframesonly_disabled"));
            }
        });
        lastframesOnly.setSelected(PreferenceStore.getInstance().getBoolean("META_PLAY_LASTFRAMESONLY", false));

        final ImageButton playwithlive = findViewById(R.id.config_play_to_live);
        playwithlive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageButton button = (ImageButton) v;
                button.setSelected(!button.isSelected());
                playerHint.setText(Localizer.translate(button.isSelected() ?
                        "play_with_live_enabled" : "play_with_live_disabled"));
            }
        });
        playwithlive.setSelected(PreferenceStore.getInstance().getBoolean("META_PLAY_WITH_LIVE", false));

        final ImageButton playtoblack = findViewById(R.id.config_play_to_black);
        playtoblack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageButton button = (ImageButton) v;
                button.setSelected(!button.isSelected());
                playerHint.setText(Localizer.translate(button.isSelected() ?
                        "play_to_black_enabled" : "play_to_black_disabled"));
            }
        });
        playtoblack.setSelected(PreferenceStore.getInstance().getBoolean("META_PLAY_TO_BLACK", false));

        // The button is disabled after its state is loaded, so clicks cannot change it and save
        // writes the loaded value back unchanged.
        playtoblack.setEnabled(false);
    }
}
