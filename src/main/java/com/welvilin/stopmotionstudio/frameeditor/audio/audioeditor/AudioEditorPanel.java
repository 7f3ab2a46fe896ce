package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import app.core.Cancellable;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.Localizer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import audio.AudioClip;
import audio.AudioMuxer;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import panel.TabbedPanel;

import tasks.AudioEditTask;

import app.project.Frame;
import app.project.Project;

public class AudioEditorPanel extends ConfigurationPanel implements TabbedPanel {



    /*
     * AudioEditorListener
     */
    public interface AudioEditorListener {
        void  onPlayheadMoved(int playheadIndex);
        void onPlaybackStarted();
        void  onPlaybackStopped();
    }

    // The timeline.
    private final Project project;
    // The frame to edit.
    private final Frame frame;

    // Backup of the original audio clip.
    private AudioClip originalAudio;
    // Trim view.
    private AudioTrimEditor trimView;

    // Player volume ui.
    private ConfigurationSliderView volumeSlider;
    private ConfigurationSliderView speedSlider;
    private EffectSelectionView effectView;

    // Play button.
    private CAToggleButton playButton;
    // Mediaplayer to play audio.
    private MediaPlayer player;
    private Uri audioUri;
    // Start time of the frame in the timeline (us/1000)
    private final int startOffsetMs;
    // Maximum duration for the frame (us/1000)
    private final int maxDurationMs;

    protected AudioEditorListener listener;

    private boolean audioChanged = false;
    private boolean autoTrim = true;
    private Cancellable pendingTask;

    /**
     * Public constructor.
     */
    public AudioEditorPanel(Context context, AttributeSet attrs, Frame frame, Project project) {
        super(context, attrs);

        // Store references
        this.frame = frame;
        this.project = project;

        // Determine start offset of the frame.
        int index = project.getSequence().getFrames().indexOf(frame);
        double frameRate = project.getFrameRate();
        // Despite its name, durationUs holds seconds per frame. At 12 fps and index 6 that is
        // 0.0833 s, so startOffsetMs = 6 * 83.3 = 500.
        double durationUs = 1.0 / frameRate;
        startOffsetMs = (int)(index * (durationUs * 1000.0));
        // This is the length of the whole sequence in ms, for example 24 frames at 12 fps gives
        // 2000. It caps the playhead index reported to the listener.
        maxDurationMs = (int)(project.getSequence().getFrames().size() / frameRate * 1000.0);

        // Observe notifications
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stop any ongoing playback
                stopAndRelease();
                // Close the panel
                configurationListener.onClose();
            }
        });

        // Store audio URI
        audioUri = Uri.fromFile(project.getAudioFile(frame.getAudio().getFile()));
    }

    private void openAudioEditTask() {



        if(autoTrim){
            AudioClip audio = frame.getAudio();
            // With effect 0 ("None") and a speed change beyond one slider step (pitch is the
            // slider value times 10, so |pitch| > 100), the edit task runs without auto-trim.
            if(audio.getEffect()==0 && Math.abs(audio.getPitch())>100.0f){
                autoTrim=false;
            }
        }

        AudioEditTask task = new AudioEditTask((Activity)getContext(),project, frame.getAudio(), autoTrim);

        // The flag is cleared before togglePlayback below. Otherwise togglePlayback would see
        // audioChanged and start another edit task instead of playing.
        task.setResultListener(resultFile -> {

            // Clear change flag
            audioChanged = false;

            // Only do this once
            autoTrim = false;

            // If we had a result, reset player and set the new audio file
            if (resultFile != null) {
                // The player is released and nulled so that togglePlayback creates a new
                // MediaPlayer from the new audioUri.
                if (player != null) {
                    player.release();
                    player = null;
                }

                // Associate the new audio file if available
                audioUri=Uri.fromFile(resultFile);
                togglePlayback();
            }

        });

        // The handle is kept so stopAndRelease can cancel a render that is still running.
        pendingTask=task.execute(null);
    }

    /**
     * Initialize the necessary ui elements.
     */
    public void initControls() {
        // Backup original audio
        this.originalAudio = new AudioClip(this.frame.getAudio().toBundle());

        // Setup the play button.
        this.playButton=primaryButton;
        this.playButton.setEnabled(true);
        this.playButton.setVisibility(View.VISIBLE);
        this.playButton.setText(Localizer.getString("Play"));
        this.playButton.isToggle = false;
        this.playButton.setTintColor(androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.cf_caoption_background_normal));
        this.playButton.setOnClickListener(view -> {


            togglePlayback();
        });

        // Setup the delete button.
        this.secondaryButton.setVisibility(View.VISIBLE);
        this.secondaryButton.setText(Localizer.getString("Delete"));
        this.secondaryButton.isToggle = false;
        this.secondaryButton.setTintColor(androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.cf_caoption_background_delete_frame));
        this.secondaryButton.setOnClickListener(view -> {
            // Playback is stopped before the clip is removed, because playback code reads
            // frame.getAudio().
            stopAndRelease();
            // Remove the current sound clip
            this.frame.setAudio(null);
            // Close the panel
            this.configurationListener.onClose();
        });

        // Observe notifications
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");

                // The trim view only follows the timeline playhead while audio is playing.
                if (player!=null && player.isPlaying()){
                    // Update the trim view.
                    if (trimView!=null) {
                        if (userData!=null && userData.containsKey("EXPANDED_INDEX")) {
                            Integer expandedIndex = (Integer)userData.get("EXPANDED_INDEX");
                            if (expandedIndex!=null){
                                // This converts the expanded frame index to ms relative to this
                                // frame. At 12 fps, index 9 with startOffsetMs 500 gives 750 - 500
                                // = 250.
                                int timeIndex=(int) (((float)expandedIndex/ project.getFrameRate()) * 1000.0f)-startOffsetMs;
                                trimView.setPlayheadToTimeIndex(timeIndex);
                                DebugLog.logDebugFormat("timeindex:%d",timeIndex);

                            }

                        }
                    }
                }



            }
        });
    }

    /*
     * Called when the configuration is hidden (before cancel() or done() )
     */
    @Override
    public void onHide() {
        // Currently Empty.
    }


    /*
     * Called on clicking the cancel button.
     */
    @Override
    public void onCancel() {
        // Call super class to close the panel.
        super.onCancel();
        // Stop any ongoing playback
        stopAndRelease();
        // Revert the original audio
        this.frame.setAudio(this.originalAudio);
    }

    /*
     * Called on clicking the done/apply button.
     */
    @Override
    public void onApply()
    {
        // Call super class to close the panel.
        super.onApply();
        // Clean up temporary audio file if effect or pitch have changed.
        if(frame.getAudio()!=null){
            // The PCM cached for the original clip no longer matches once pitch or effect differ,
            // so it is deleted.
            if(frame.getAudio().getPitch()!=originalAudio.getPitch() || originalAudio.getEffect()!=frame.getAudio().getEffect()){
                // Remove cached file from previous rendering
                AudioMuxer muxer = new AudioMuxer();
                muxer.setTimeline(project);
                muxer.deletePcm(originalAudio);
            }
        }
        // Stop any ongoing playback
        stopAndRelease();
    }



    /**
     * Number of tabs in the bottom tab view.
     * @return tab count
     */
    @Override
    public int getTabCount() {
        // The count of 4 must match the icon list in getTabIcon and the branches in getTabView.
        if (this.frame==null){
            return 0;
        }
        return 4;
    }

    /**
     * Icon that should be used for a specific tab.
     * @param tabIndex Tab index
     * @return icon resource drawable
     */
    @Override
    public int getTabIcon(int tabIndex) {
        List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.outline_content_cut_24);
        icons.add(R.drawable.outline_volume_up_24);
        icons.add(R.drawable.outline_slow_motion_video_24);
        icons.add(R.drawable.outline_audio_file_24);
        // A tabIndex outside 0..3 throws IndexOutOfBoundsException.
        return icons.get(tabIndex);
    }

    /**
     * Identifier of the configuration.
     * @return ID string
     */
    @Override
    public String getConfigurationID() {
        return "Configuration-AudioEditor";
    }

    @Override
    public int getCurrentTimeIndex() {
        // Update other ui controls (if video at time index)

        int timeIndex=0;
        try{
            // The position is made relative to the clip start. It stays 0 when nothing is playing
            // or when the player throws IllegalStateException.
            if (this.player!=null && this.player.isPlaying()){
                timeIndex = this.player.getCurrentPosition();
                timeIndex-=frame.getAudio().getStart();
            }

        }catch (IllegalStateException e){
            DebugLog.logException(e);
        }

        // Polling this method is what drives the stop at the trim end and the fade volumes.
        updatePlayback(timeIndex);
        return startOffsetMs+timeIndex;
    }

    @Override
    public void setCurrentTimeIndex(int currentTimeIndex) {
        // Currently empty
    }

    @Override
    public void stop() {
        // Currently empty
    }

    /**
     * Get a view to show for a specific tab.
     * @param tabIndex tab index
     * @return tab view or NULL
     */
    @Override
    public ViewGroup getTabView(int tabIndex) {
        // Controls are set up lazily on the first tab request.
        if(this.playButton == null){
            this.initControls();
        }

        // Remove additional tabs
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();

        // Depending on the index
        if (tabIndex == 0) {
            // Trim tab
            // ================================

            // Create trim view if not already done
            if (this.trimView == null) {
                this.trimView = new AudioTrimEditor(this.getContext(), null);
                this.trimView.setProject(this.project);
                this.trimView.loadFrame(this.frame);
                this.trimView.setTrimListener((playhead, trimstart, trimend, audioDuration) -> {
                    // pause playback
                    pausePlayback();
                    // Update view
                    // For now just do this if we have a listener
                    if (listener != null) {
                        // Calculate current time index.
                        int idx = startOffsetMs + playhead - trimstart;
                        // Example: startOffsetMs 500, playhead 1300 and trimstart 300 give 1500.
                        // The result is capped at the sequence length.
                        idx = Math.min(idx, maxDurationMs);
                        listener.onPlayheadMoved(idx);
                    }
                });
            }

            this.trimView.setMiddleTab(tabLayout);
            return this.trimView;
        } else if (tabIndex == 1) {
            // Volume tab
            // ================================

            // Create slider view if not already done
            if (this.volumeSlider == null) {
                this.volumeSlider= new ConfigurationSliderView(this.getContext(), null);
                this.volumeSlider.minValue=0.f;
                this.volumeSlider.maxValue=100.0f;
                this.volumeSlider.step=5.f;
                this.volumeSlider.currentValue=0.f;
                this.volumeSlider.title = Localizer.getString("Volume");
                this.volumeSlider.live=true;
                this.volumeSlider.rebuildItems();
            }

            // Set the current value.
            this.volumeSlider.setValue(this.frame.getAudio().getVolume()*100.f, false);
            this.volumeSlider.setSelectionViewListener(value -> {

                frame.getAudio().setVolume(value/100.f);
                if (player!=null){
                    player.setVolume(frame.getAudio().getVolume(), frame.getAudio().getVolume());
                }


            });

            return this.volumeSlider;
        } else if(tabIndex == 2) {
            // Audio Speed tab
            // ================================

            // Create slider view if not already done
            if (this.speedSlider == null) {
                this.speedSlider= new ConfigurationSliderView(this.getContext(), null);
                this.speedSlider.minValue=-100.f;
                this.speedSlider.maxValue=100.0f;
                this.speedSlider.step=10.f;
                this.speedSlider.currentValue=0.f;
                this.speedSlider.title = Localizer.getString("Speed");
                this.speedSlider.live=true;
                this.speedSlider.rebuildItems();
            }

            // Set the current value.
            this.speedSlider.setValue(this.frame.getAudio().getPitch()*0.1f, false);
            this.speedSlider.setSelectionViewListener(value -> {

                frame.getAudio().setPitch(value*10.f);
                // The changed pitch needs rendering, so the next play runs AudioEditTask first.
                audioChanged = true;
                pausePlayback();

            });
            return this.speedSlider;
        }else if(tabIndex == 3) {

            // Audio Effect tab
            // ================================

            // Create effect view if not already done
            if (this.effectView == null) {
                this.effectView = new EffectSelectionView(this.getContext(),null);
                this.effectView.populateEffects(this.frame.getAudio().getEffect());
                effectView.setEffectSelectionViewListener(newEffect -> {
                    // The effect index is the position in EffectSelectionView's effect list, where
                    // 0 is "None".
                    frame.getAudio().setEffect(newEffect);
                    audioChanged = true;

                    pausePlayback();
                });
            }
            return this.effectView;
        }

        return null;
    }

    public void setAudioEditorListener(AudioEditorListener listener){
        this.listener=listener;
    }

    private void pausePlayback() {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
            this.onPlaybackStopped();


        }
    }

    private void onPlaybackStopped(){
        this.playButton.setText(Localizer.getString("Play"));
        if (this.listener!=null){
            listener.onPlaybackStopped();
        }
    }

    private void updatePlayback(int timeindex){

        if (frame == null || frame.getAudio() == null) {
            DebugLog.logErrorFormat("No frame or audio.");
            return;
        }
        // The duration is the trimmed length in ms, stop minus start. Playback pauses once the
        // clip-relative time reaches it.
        int duration = frame.getAudio().getStop() - frame.getAudio().getStart();
        if (duration!=-1 && timeindex >= duration) {
            // Stop playback.
            player.pause();

            ((Activity) this.getContext()).runOnUiThread(() -> {
                onPlaybackStopped();
                resetPlayhead();
            });

        }

        // Fade in/out.
        float volume = frame.getAudio().getVolume();
        int fadeIn = frame.getAudio().getFadeIn();
        if (fadeIn > 0 && timeindex >= 0 && timeindex < fadeIn) {
            // Fade-in is linear. With volume 1, fadeIn 400 and timeindex 100, the volume is 0.25.
            float newVolume = volume * ( (float) timeindex / (float) fadeIn);
            setPlayerVolumeSafely(newVolume);
        }
        int fadeOut = frame.getAudio().getFadeOut();
        // This runs after fade-in, so where both ranges overlap the fade-out volume is the one
        // applied.
        if (fadeOut > 0 && timeindex > duration - fadeOut) {
            // This equals volume * (duration - timeindex) / fadeOut. Duration 2000, fadeOut 500
            // and timeindex 1750 give 0.5. Past the end it goes negative and is clamped to 0.
            float newVolume = volume * ( 1.f + (float) (duration - timeindex - fadeOut) / (float) fadeOut);
            setPlayerVolumeSafely(newVolume);
        }

    }
    private void setPlayerVolumeSafely(float newVolume) {
        if (newVolume < 0f){
            newVolume = 0f;
        }
        try {
            // Volume is only set on a playing player, and an IllegalStateException is logged and
            // ignored.
            if(player!=null && player.isPlaying()){
                player.setVolume(newVolume, newVolume);
            }

        } catch (IllegalStateException e) {
            // Player not in correct state, ignore
            DebugLog.logDebug("Could not set volume: " + e.getMessage());
        }
    }

    private void resetPlayhead() {
        // Update view
        if (trimView != null){
            // The trim view is reset to clip time 0, and the listener is given the frame's start
            // in the timeline.
            trimView.setPlayheadToTimeIndex(0);
        }

        // Update listener.
        if (listener != null) {
            listener.onPlayheadMoved(startOffsetMs);
        }

    }
    private void togglePlayback() {
        if (player != null && player.isPlaying()) {

            player.pause();

            onPlaybackStopped();

        } else {

            // A pending pitch or effect change is rendered first, and playback then starts from
            // the task's result listener.
            if(audioChanged) {
                openAudioEditTask();
            }else {
                playButton.setText("Stop");
                AudioClip audio = frame.getAudio();
                if (player == null) {
                    // Create a new player.
                    player = MediaPlayer.create(getContext(), audioUri);
                    player.setOnCompletionListener(mediaPlayer -> {
                        DebugLog.logDebug("Mediaplayer stopped");

                        onPlaybackStopped();

                        resetPlayhead();


                    });
                }

                // Determine play start offset
                int offset = frame.getAudio().getStart();
                if (this.trimView != null) {
                    offset = this.trimView.getPlayheadTimeIndex();
                }
                if (offset > audio.getStop() - 500) {
                    resetPlayhead();
                    offset = frame.getAudio().getStart();
                }
                // The seek position is absolute in the file, which is why getCurrentTimeIndex
                // subtracts getStart().
                player.seekTo(offset);
                player.setVolume(audio.getVolume(), audio.getVolume());
                player.start();

                if (this.listener != null) {
                    listener.onPlaybackStarted();
                }
            }
        }
    }

    /**
     * This removes every observer this panel registered, including the pause notification.
     */
    public void stopAndRelease() {
        // Cancel any pending tasks, for example AudioEdit
        if(pendingTask!=null){
            pendingTask.onCancel();
        }

        // Stop observing notifications
        LocalBroadcaster.removeObservers(this, getContext());

        // Stop and release player
        if (player != null) {
            // Stop and release sit in separate try blocks, so release still runs if stop throws.
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            }catch (Exception e){
                DebugLog.logException(e);
            }

            try{
                if (player != null) {
                    player.release();
                    player = null;
                }
            }catch (Exception e){
                DebugLog.logException(e);
            }



            // The listener is only told playback stopped when a player existed.
            if (listener!=null) {
                listener.onPlaybackStopped();
            }
        }
    }
}
