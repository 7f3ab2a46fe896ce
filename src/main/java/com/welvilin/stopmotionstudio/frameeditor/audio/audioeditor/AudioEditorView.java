/*
 * Provides a four-tab editor for the audio clip attached to one frame (trim and fade, volume,
 * speed, effect) and previews the clip through a MediaPlayer. Times passed to the host through
 * AudioEditorListener and PlayerControl are project timeline milliseconds: positions inside the
 * clip plus timeOffset, the frame's start time. setupControls runs from the first createTabView
 * call and takes a snapshot of the clip, so onDismiss can restore it and onConfirm can compare
 * pitch and effect against it. Speed and effect edits only set audioChanged, and the next play
 * request runs an AudioExtraction whose result file replaces the player source before playback
 * starts. Fade volume and stopping at the trimmed end are applied only when the host polls
 * getCurrentTimeIndex.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import media.AudioExtraction;

import com.welvilin.stopmotionstudio.R;

import app.project.Frame;
import app.project.Project;

import app.core.LocalBroadcaster;
import app.core.Cancellable;
import app.core.Localizer;
import app.core.DebugLog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import audio.AudioClip;
import audio.AudioMixer;

import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import player.PlayerControl;

public class AudioEditorView extends ConfigurationContent implements PlayerControl {

    protected AudioEditorListener audioEditorListener;
    private final Frame frame;
    private final Project project;
    /**
     * Start of this frame in the project timeline, in milliseconds, computed as frameIndex × (1000
     * / fps); frame 5 at 10 fps gives 5 × 100 = 500.
     */
    private final int timeOffset;
    /**
     * Length of the whole frame sequence in milliseconds, used to cap playhead positions sent to
     * the listener; 120 frames at 10 fps give 12000.
     */
    private final int maxTimeIndex;

    private MediaPlayer mediaPlayer;
    private TrimFadeView trimFadeView;
    private EffectSelectionView effectSelectionView;
    private ConfigurationSliderView volumeSelectionView;
    private ConfigurationSliderView speedSelectionView;
    private Uri audioUri;
    /**
     * Set by speed or effect changes; the next togglePlayback then re-extracts the clip instead of
     * playing the previous file.
     */
    private boolean audioChanged = false;
    /**
     * Passed to AudioExtraction; cleared when an extraction completes, so every later extraction
     * runs with false.
     */
    private boolean extractAudio = true;
    private CAToggleButton playButton;
    /**
     * Copy of the clip taken in setupControls: onDismiss writes it back to the frame, and
     * onConfirm compares pitch and effect against it.
     */
    private AudioClip audioSettings;
    /**
     * Handle of the extraction started by openAudioEditor, cancelled by releasePlayer.
     */
    private Cancellable pendingTask;

    public AudioEditorView(Context context, AttributeSet attrs, Frame frame, Project project) {
        super(context, attrs);
        this.frame = frame;
        this.project = project;
        int frameIndex = project.getSequence().getFrames().indexOf(frame);
        double fps = project.getFrameRate();
        this.timeOffset = (int) (frameIndex * (1.0 / fps * 1000.0));
        this.maxTimeIndex = (int) (project.getSequence().getFrames().size() / fps * 1000.0);

        // The editor closes itself when the frame editor pauses; releasePlayer also removes every
        // observer registered for this view, including this one.
        LocalBroadcaster.addObserver(this, getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // when the controller is paused, release the
                // player and the listener
                releasePlayer();
                contentListener.onCloseRequested();
            }
        });

        // The first preview source is the clip's own file in the project; openAudioEditor later
        // replaces it with an extracted file.
        File file = project.getFile(this.frame.getAudio().getFileName());
        audioUri = Uri.fromFile(file);
    }


    /**
     * Must run before playback, because it assigns playButton, which togglePlayback and
     * resetPlayButton use without a null check; createTabView calls it while playButton is still
     * null.
     */
    public void setupControls() {

        // copy object and store in case we need
        // to cancel
        audioSettings = new AudioClip(frame.getAudio().toParams());

        playButton = toggleFour;
        playButton.setEnabled(true);

        playButton.setVisibility(VISIBLE);
        playButton.setText(Localizer.getString("Play"));
        playButton.tintAlways = false;
        playButton.setTintColor(ContextCompat.getColor(getContext(), R.color.cf_caoption_background_normal));
        playButton.setOnClickListener(v -> togglePlayback());

        CAToggleButton deleteButton = toggleThree;
        deleteButton.setVisibility(VISIBLE);
        deleteButton.setText(Localizer.getString("Delete"));
        deleteButton.tintAlways = false;
        deleteButton.setTintColor(ContextCompat.getColor(getContext(), R.color.cf_caoption_background_delete_frame));
        // The player is stopped and released first, because the clip it plays is detached from the
        // frame right after.
        deleteButton.setOnClickListener(v -> {
            releasePlayer();
            this.frame.setAudio(null);
            contentListener.onCloseRequested();
        });

        // register for notification
        LocalBroadcaster.addObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> userData = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                // Playhead moves are mirrored onto the trim view only while the preview plays and
                // the trim tab has been built.
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    return;
                }
                if (trimFadeView == null) {
                    return;
                }
                if (userData == null || !userData.containsKey("EXPANDED_INDEX")) {
                    return;
                }
                Integer index = (Integer) userData.get("EXPANDED_INDEX");
                if (index != null) {
                    double fps = project.getFrameRate();
                    // calculate the time index
                    double percentIndex = ((float) index / fps);
                    // Converts the expanded frame index to milliseconds relative to this frame's
                    // start: index 8 at 10 fps gives 800 − 500 = 300 when timeOffset is 500.
                    int timeIndex = (int) (percentIndex * 1000.0F) - timeOffset;
                    trimFadeView.setPlayheadToTimeIndex(timeIndex);
                    DebugLog.logf("timeindex:%d", timeIndex);
                }
            }
        });
    }

    private void openAudioEditor() {

        // the extraction flag is only kept for the first extraction
        // of an unchanged clip
        if (extractAudio) {
            // A clip with effect 0 whose pitch magnitude exceeds 100 is extracted with the flag
            // off, even on the first pass.
            AudioClip clip = frame.getAudio();
            if (clip.getEffect() == 0 && Math.abs(clip.getPitch()) > 100) {
                extractAudio = false;
            }
        }

        // The view's context must be an Activity, since it is cast here.
        AudioExtraction extract = new AudioExtraction((Activity) getContext(), project, frame.getAudio(), extractAudio);
        extract.setCompletionListener(file -> {
            // Both flags are cleared before the result is checked, so an extraction that returns a
            // null file still counts as done and is not repeated by the next play press.
            this.audioChanged = false;
            this.extractAudio = false;

            if (file != null) {
                // Releasing the old player makes togglePlayback create a new one from the
                // extracted file and start it.
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                this.audioUri = Uri.fromFile(file);
                this.togglePlayback();
            }
        });
        pendingTask = extract.start(null);
    }

    /**
     * Reset the playhead
     */
    private void resetPlayhead() {
        if (trimFadeView != null) {
            trimFadeView.setPlayheadToTimeIndex(0);
        }
        // The listener receives timeOffset, the clip's start on the project timeline, while the
        // trim view gets 0, which it maps to the clip's start.
        audioEditorListener.onMovePlayhead(this.timeOffset);
    }

    /**
     * Receives the time relative to the clip start on every getCurrentTimeIndex poll; it stops the
     * preview at the trimmed end and scales the volume inside the fade ranges.
     */
    private void updateVolumeForTime(int currentTime) {
        if (frame == null || frame.getAudio() == null) {
            DebugLog.log("No frame or audio.");
            return;
        }

        // reset if time is outside playback range
        int playback = frame.getAudio().getStop() - frame.getAudio().getStart();
        // The playable length is stop minus start, and a length of -1 skips this check; once the
        // time reaches the length the player pauses, and the button and playhead resets are posted
        // with runOnUiThread.
        if ((playback != -1) && (currentTime >= playback)) {
            mediaPlayer.pause();
            ((Activity)getContext()).runOnUiThread(() -> {
                resetPlayButton();
                resetPlayhead();
            });
        }

        float volume = frame.getAudio().getVolume();
        int fadeIn = frame.getAudio().getFadeIn();
        if (fadeIn > 0) {
            if (currentTime >= 0 && currentTime < fadeIn) {
                // Linear ramp from 0: with volume 0.8 and a 1000 ms fade-in, time 250 gives 0.25 ×
                // 0.8 = 0.2.
                float startVolume = ((float) currentTime / fadeIn) * volume;
                setPlayerVolumeSafely(startVolume);
            }
        }

        int fadeOut = frame.getAudio().getFadeOut();
        if (fadeOut > 0) {
            if (currentTime > (playback - fadeOut)) {
                // Equals volume × (playback − time) / fadeOut: with playback 4000, fadeOut 1000
                // and time 3500 the factor is −0.5 + 1 = 0.5; past the end it turns negative and
                // is clamped to 0.
                float endVolume = volume * ((float) (playback - currentTime - fadeOut) / fadeOut + 1);
                setPlayerVolumeSafely(endVolume);
            }
        }
    }

    /**
     * Sets the player volume safely with value checks
     *
     * @param volume the new volume value
     */
    private void setPlayerVolumeSafely(float volume) {
        // The fade-out formula goes below zero past the clip end, so negative values become
        // silence.
        if(volume < 0) {
            volume = 0;
        }
        if(mediaPlayer == null)
        {
            return;
        }
        try {
            // The volume is changed only on a playing player; the catch covers a player whose
            // state rejects isPlaying or setVolume.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(volume, volume);
            }
        }catch (IllegalStateException ex)
        {
            DebugLog.log("Could not set volume: "+ex.getMessage());
        }

    }
    /**
     * A single button both pauses and plays. Playing seeks to the trim view's playhead (an
     * absolute clip position) or to the clip start, applies the clip volume and notifies onPlay.
     */
    private void togglePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resetPlayButton();
            return;
        }

        // if audio changed by effect or speed, extract it again
        if (audioChanged) {
            // openAudioEditor calls togglePlayback again from its completion callback after
            // clearing audioChanged, so play resumes on the new file.
            openAudioEditor();
            return;
        }

        playButton.setText("Stop");
        AudioClip audio = frame.getAudio();

        if (mediaPlayer == null) {
            // Created on first play from audioUri and reused until released; its completion
            // handler resets the button and the playhead.
            mediaPlayer = MediaPlayer.create(getContext(), audioUri);
            mediaPlayer.setOnCompletionListener(mp -> {
                DebugLog.log("Mediaplayer stopped");
                resetPlayButton();
                resetPlayhead();
            });
        }

        // Without a trim view the seek target stays at the clip start.
        int timeIndex = frame.getAudio().getStart();
        if (trimFadeView != null) {
            // get current playhead position
            timeIndex = trimFadeView.getPlayheadTimeIndex();
        }

        // reset playhead if seeking right before the end of the trimmer
        if (timeIndex > (audio.getStop() - 500)) {
            // With stop 4000, a playhead at 3600 is past 3500, so playback restarts from the clip
            // start instead of ending almost at once.
            resetPlayhead();
            timeIndex = frame.getAudio().getStart();
        }
        mediaPlayer.seekTo(timeIndex);
        // Playback starts at the full clip volume; updateVolumeForTime applies the fades later,
        // during polling.
        mediaPlayer.setVolume(audio.getVolume(), audio.getVolume());
        mediaPlayer.start();

        if (audioEditorListener != null) {
            audioEditorListener.onPlay();
        }
    }

    /**
     * Unlike togglePlayback this never starts playing; trim, speed and effect edits use it to
     * interrupt the preview.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resetPlayButton();
        }
    }

    private void resetPlayButton() {
        playButton.setText(Localizer.getString("Play"));
        if (audioEditorListener != null) {
            audioEditorListener.onStop();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Implementation of configuration content
    // --------------------------------------------------------------------------------------------
    @Override
    public void onDismiss() {
        // Restoring the snapshot undoes every edit made in the tabs, including a deletion.
        super.onDismiss();
        releasePlayer();
        frame.setAudio(audioSettings);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();

        // check if clip changes, if so delete old mixes
        if (frame.getAudio() != null) {
            // A pitch or effect change makes the mix cached for the old settings obsolete, so the
            // mixer deletes the PCM of the snapshot clip.
            if (frame.getAudio().getPitch() != audioSettings.getPitch() ||
                    audioSettings.getEffect() != frame.getAudio().getEffect() ) {
                AudioMixer mixer = new AudioMixer();
                mixer.setTimeline(project);
                mixer.deletePcm(audioSettings);
            }
        }
        releasePlayer();
    }

    @Override
    public int getTabCount() {
        if (frame == null) {
            return 0;
        }
        // Four tabs, matching the four icons and the four cases in createTabView.
        return 4;
    }

    @Override
    public void onReset() {
        // do nothing
    }

    @Override
    public int getTabIconRes(int position) {
        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.outline_content_cut_24);
        icons.add(R.drawable.outline_volume_up_24);
        icons.add(R.drawable.outline_slow_motion_video_24);
        icons.add(R.drawable.outline_audio_file_24);

        // Positions outside 0–3 make ArrayList.get throw IndexOutOfBoundsException.
        return icons.get(position);
    }

    @Override
    public ViewGroup createTabView(int position) {
        // controls are not set up yet
        if (playButton == null) {
            setupControls();
        }
        
        // The shared tab strip is cleared on every call, and only the trim tab adds its Trim and
        // Fade sub-tabs back.
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();
        
        ViewGroup view;
        switch (position) {
            case 0: {
                // Each tab view is built once and reused; setProject runs before setFrame because
                // setFrame needs the project to render the waveform.
                if (trimFadeView == null) {
                    trimFadeView = new TrimFadeView(getContext(), null);
                    trimFadeView.setProject(project);
                    trimFadeView.setFrame(frame);
                    trimFadeView.setTrimListener((realStart, newStart, newEnd, realEnd) -> {
                        pausePlayback();
                        if (audioEditorListener != null) {
                            // Moves the listener's playhead to timeOffset + realStart − newStart,
                            // never past the end of the sequence.
                            int exPlayhead = Math.min(timeOffset + realStart - newStart, maxTimeIndex);
                            audioEditorListener.onMovePlayhead(exPlayhead);
                        }
                    });
                }
                trimFadeView.setMiddleTab(tabLayout);
                view = trimFadeView;
                break;
            }
            case 1: {
                if (volumeSelectionView == null) {
                    volumeSelectionView = new ConfigurationSliderView(getContext(), null);
                    volumeSelectionView.minValue = 0;
                    volumeSelectionView.maxValue = 100;
                    volumeSelectionView.step = 5;
                    volumeSelectionView.currentValue = 0;
                    volumeSelectionView.title = Localizer.getString("Volume");
                    volumeSelectionView.live = true;
                    volumeSelectionView.rebuildItems();
                }
                // The clip keeps the volume as a fraction and the slider shows it ×100, so 0.75
                // appears as 75.
                volumeSelectionView.setValue(frame.getAudio().getVolume() * 100, false);
                // The listener is set again on every tab creation and applies the volume to an
                // existing player at once, without re-extraction.
                volumeSelectionView.setSelectionViewListener(value -> {
                    frame.getAudio().setVolume(value / 100);
                    
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(frame.getAudio().getVolume(), frame.getAudio().getVolume());
                    }
                });
                view = volumeSelectionView;
                break;
            }
            case 2: {
                if (speedSelectionView == null) {
                    speedSelectionView = new ConfigurationSliderView(getContext(), null);
                    speedSelectionView.minValue = -100;
                    speedSelectionView.maxValue = 100;
                    speedSelectionView.step = 10;
                    speedSelectionView.currentValue = 0;
                    speedSelectionView.title = Localizer.getString("Speed");
                    speedSelectionView.live = true;
                    speedSelectionView.rebuildItems();
                }
                // Pitch is stored at ten times the slider value: pitch 500 shows as 50, and slider
                // 30 stores 300.
                speedSelectionView.setValue(frame.getAudio().getPitch() * 0.1f, false);
                speedSelectionView.setSelectionViewListener(value -> {
                    frame.getAudio().setPitch(value * 10);
                    // A speed change needs a new extraction, so playback pauses and the next play
                    // rebuilds the file.
                    audioChanged = true;
                    pausePlayback();
                });
                view = speedSelectionView;
                break;
            }
            case 3: {
                // Unlike the sliders, the effect view and its listener are set up only once,
                // taking the initial selection from the clip at that moment.
                if (effectSelectionView == null) {
                    effectSelectionView = new EffectSelectionView(getContext(), null);
                    effectSelectionView.setupEffects(frame.getAudio().getEffect());
                    effectSelectionView.setEffectSelectionViewListener(value -> {
                        frame.getAudio().setEffect(value);
                        audioChanged = true;
                        pausePlayback();
                    });
                }
                view = effectSelectionView;
                break;
            }
            default:
                view = null;
                break;
        }
        return view;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-AudioEditor";
    }

    // --------------------------------------------------------------------------------------------
    // Implementations of PlayerControl interface
    // --------------------------------------------------------------------------------------------
    @Override
    public void setCurrentTimeIndex(int value) {
    }

    @Override
    public int getCurrentTimeIndex() {
        // Player position minus clip start plus timeOffset; when nothing plays, time stays 0 and
        // the result is timeOffset.
        int time = 0;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                time = mediaPlayer.getCurrentPosition();
                time -= frame.getAudio().getStart();
            }
        } catch (IllegalStateException e) {
            DebugLog.logException(e);
        }

        // This poll also drives the fades and the stop at the trimmed end.
        updateVolumeForTime(time);
        int timeIndex = time + timeOffset;
        return timeIndex;
    }

    @Override
    public void stop() {
    }

    // --------------------------------------------------------------------------------------------
    // Handling AudioEditorListener
    // --------------------------------------------------------------------------------------------
    public void setAudioEditorListener(AudioEditorListener listener) {
        this.audioEditorListener = listener;
    }

    /**
     * Can run more than once: the player is set to null after release, so later calls skip the
     * stop, release and onStop steps.
     */
    public void releasePlayer() {
        if (pendingTask != null) {
            pendingTask.onCancel();
        }

        // unregister notifications
        LocalBroadcaster.removeObservers(this, getContext());

        // stop playing ...
        if (mediaPlayer != null) {
            try {
                // Stop and release use separate try blocks, so a failed stop still lets the player
                // be released.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // release the player
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // and notify ...
            if (audioEditorListener != null) {
                // onStop is sent only when a player existed.
                audioEditorListener.onStop();
            }
        }
    }

    /**
     * Implemented by the host to follow the preview's play state and its playhead position on the
     * project timeline.
     */
    public interface AudioEditorListener {

        // controller will play
        void onPlay();
        // controller will stop
        void onStop();
        // controller will move playhead
        void onMovePlayhead(int timeIndex);
    }
}
