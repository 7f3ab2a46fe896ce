package audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor.AudioEditorView;
import com.welvilin.stopmotionstudio.frameeditor.audio.audiorecorder.CAAudioRecorderTimelineView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import app.core.LocalBroadcaster;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import player.PlayerControl;

import audio.AudioFileHelper;

/**
 * Implements the view to configure the audio recording.
 */
public class AudioRecorderView extends ConfigurationContent implements PlayerControl {

    /**
     * The time offset of the recording, added to the time index and used to seek the listener.
     */
    private final int timeOffset;

    /**
     * Set the listener for updates.
     *
     * @param audioRecorderListener The listener for updates.
     */
    public void setCAAudioRecorderListener(AudioEditorView.AudioEditorListener audioRecorderListener) {
        this.listener = audioRecorderListener;
    }

    /**
     * The audio recorder.
     */
    private MediaRecorder recorder;

    /**
     * The audio player.
     */
    private MediaPlayer player;

    /**
     * The currently recorded audio file (replaced by every finished recording).
     */
    private File recordedFile = null;

    /**
     * Whether audio is being recorded.
     */
    private boolean recording;

    /**
     * Start the recording of the audio.
     */
    private void startRecording() {

        // recorder is null when prepareRecorder did not run or failed, so the countdown ends
        // without recording.
        if (recorder == null) {
            // not prepared.
            return;
        }
        try {
            // Taken just before start; getCurrentTimeIndex measures elapsed recording time from
            // it.
            recordStartTime = System.currentTimeMillis();
            // start the record process.
            recorder.start();
            recording = true;
            this.startAmplitudeUpdates();
            setKeepScreenOn(true);
        } catch (Exception exception) {
            // error
            AppUtils.showError(getContext(), exception, "CAAudioRecorder", 325);

            // On failure the recorder is released, the pending file deleted, and the listener sent
            // back to timeOffset.
            this.discardPendingFile();
            blinkView.setAlpha(0f);

            if (this.listener != null) {
                this.listener.onStop();
                this.listener.onMovePlayhead(timeOffset);
            }

            // update the buttons.
            updateButtons();
        }
    }

    /**
     * Whether the recording will be started after the countdown.
     */
    private boolean countingDown;

    /**
     * The remaining time for the countdown.
     */
    private int countdownRemaining;

    /**
     * The task used for the countdown.
     */
    private final Runnable countdownTask = new Runnable() {

        /**
         * Update the countdown.
         */
        @Override
        public void run() {

            // countdownRemaining starts at 4 and the first run is immediate, so ticks at 0, 1, 2
            // and 3 s see 3, 2, 1 and 0: the recorder is prepared one second before recording
            // starts.
            if (countingDown) {

                // update the counter
                countdownRemaining--;
                switch (countdownRemaining) {
                    case 0: {
                        if (listener != null) {
                            // start the playback of the frames.
                            listener.onPlay();
                        }
                        // Frame playback is started before the recorder; stopCountdown then clears
                        // countingDown so the task is not posted again.
                        AudioRecorderView.this.startRecording();
                        AudioRecorderView.this.stopCountdown();
                        break;
                    }
                    case 1: {
                        AudioRecorderView.this.prepareRecorder();
                        break;
                    }
                }

                // Re-checked because startRecording, stopCountdown or a failed prepareRecorder may
                // have ended the countdown during this tick.
                if (countingDown) {
                    // repeat in 1 second
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Whether we're currently updating amplitude values on record.
     */
    private boolean amplitudeRunning;

    /**
     * Amplitude update task.
     */
    private final Runnable amplitudeTask = new Runnable() {
        @Override
        public void run() {
            // Stops re-posting once stopAmplitudeUpdates clears the flag, even if a run was
            // already queued.
            if (!amplitudeRunning) {
                return;
            }

            // repeat in 100ms
            timelineView.addTick(AudioRecorderView.this.getAmplitude());
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The file still being recorded.
     */
    private File pendingFile;

    /**
     * The timeline that shows the recorded amplitudes and the current position.
     */
    private final CAAudioRecorderTimelineView timelineView;

    /**
     * Implements the button to play the recorded audio track.
     */
    private CAToggleButton playButton;

    /**
     * Implements the button to record an audio track.
     */
    private CAToggleButton recordButton;

    /**
     * The listener for updates.
     */
    protected AudioEditorView.AudioEditorListener listener;

    /**
     * The handler used to perform the time functions.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Implements a view to blink during the countdown - to let the user know that the recording is about to start.
     */
    private final View blinkView;

    /**
     * The blink animation of the countdown.
     */
    AlphaAnimation blinkAnimation;
    /**
     * The time the recording started, in milliseconds.
     */
    long recordStartTime;

    /**
     * Initializes the controller.
     *
     * @param context               The context that creates the controller.
     * @param attributeSet          The {@link AttributeSet} used to configure this view.
     * @param currentTimelinePos The time offset of the recording.
     */
    public AudioRecorderView(Context context, AttributeSet attributeSet, int currentTimelinePos) {
        // The handler uses the main looper, so the countdown and amplitude tasks run on the UI
        // thread.
        super(context, attributeSet);
        this.title = Localizer.translate("Record Audio");
        this.timeOffset = currentTimelinePos;
        LayoutInflater.from(this.getContext()).inflate(R.layout.audio_recorder_configuration, this);

        this.blinkView = this.findViewById(R.id.blinkView);
        this.blinkView.setAlpha(0);

        // reset the state if the activity looses the focus
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On pause the countdown and an active recording are ended, but the view stays
                // registered and open.
                if (AudioRecorderView.this.countingDown) {
                    AudioRecorderView.this.resetState();
                }

                if (AudioRecorderView.this.recording) {
                    // stop
                    AudioRecorderView.this.stopRecording();
                }

                // stop the audio playback
                AudioRecorderView.this.stopPlayback();

                // change the button state
                updateButtons();
            }
        });

        this.timelineView = findViewById(R.id.audioTimeline);
    }

    /**
     * Stops the countdown, discards an unfinished recording and hides the blink view.
     */
    private void resetState() {
        // Also releases the recorder, since discardPendingFile does so.
        this.stopCountdown();
        this.discardPendingFile();
        this.blinkView.setAlpha(0);
    }

    /**
     * Cancels the recording and closes the controller.
     *
     * @param delete If true, the recorded sound is deleted, independent of its state.
     */
    final void cancel(boolean delete) {
        // Unregistered first so the pause broadcast no longer acts on a view being closed.
        LocalBroadcaster.removeObservers(this, this.getContext());

        // return to default state again
        DebugLog.log("Cancel");

        // A recording in progress is stopped first, so its take is kept before resetState
        // releases the recorder.
        if (AudioRecorderView.this.recording) {
            // stop
            AudioRecorderView.this.stopRecording();
        }

        // reset the state
        this.resetState();

        // stop the audio playback
        AudioRecorderView.this.stopPlayback();

        this.releaseRecorder();
        this.releasePlayer();

        // With delete false, as from onConfirm, the last finished recording stays available from
        // getRecordedAudioFile.
        if (delete) {
            deleteFile(this.recordedFile);
            this.recordedFile = null;
        }
    }

    /**
     * Deletes the given {@link File} or logs the error if it could not be deleted.
     *
     * @param file The {@link File} to be deleted from disk.
     */
    private static void deleteFile(File file) {
        // Null and missing files are ignored; a failed delete is only logged.
        if (file != null && file.exists() && !file.delete()) {
            DebugLog.log("Could not delete " + file.getName());
        }
    }

    /**
     * Requests the permission to access the microphone.
     */
    private void requestPermission() {
        // The receiver is registered before the request so it is in place when the result
        // broadcast is sent.
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationRequestPermissionsResult", new PermissionReceiver(this));

        // The context must be an Activity, or the cast throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) this.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 28728);
    }

    /**
     * Checks if the microphone is available.
     *
     * @return true if the microphone is available, false otherwise.
     */
    final boolean checkPermission() {

        int permissionstatus = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.RECORD_AUDIO);

        // if access is granted return true.
        if (permissionstatus == PackageManager.PERMISSION_GRANTED) {
            // Besides checking, this enables the record button when access is granted.
            this.toggleFour.setEnabled(true);
            return true;
        } else {
            DebugLog.log("No permission!!!");
            return false;
        }
    }

    /**
     * Start the playback of the audio.
     */
    private void startPlayback() {

        // check if already playing
        if (this.player != null && this.player.isPlaying()) {
            return;
        }

        // A zero length also covers a file that no longer exists; the reference is dropped so
        // updateButtons disables play.
        if (this.recordedFile == null || this.recordedFile.length() == 0) {
            // no recording done
            DebugLog.log("No recording to play.");
            this.recordedFile = null;
            this.updateButtons();
            return;
        }

        this.playButton.setText(Localizer.localize("Stop"));
        this.recordButton.setEnabled(false);

        if (this.player == null) {
            this.player = new MediaPlayer();
        }

        try {
            // Let's try to set the play source.
            this.player.reset();
            this.player.setDataSource(this.recordedFile.getPath());
            this.player.prepare();
            this.player.start();
        } catch (Exception exception) {
            // error
            AnalyticsTracker.getInstance().reportError("CAAudioRecorderViewController", exception);
            // reset.
            this.player.reset();
            // update the buttons.
            updateButtons();
            return;
        }

        if (this.listener != null) {
            // start playing the frame content.
            this.listener.onPlay();
        }

        // Set after start; when the track ends, stopPlayback restores the buttons and seeks the
        // listener.
        this.player.setOnCompletionListener(mediaPlayer -> {
            // playback stopped
            AudioRecorderView.this.stopPlayback();
        });
    }

    /**
     * Sets up the play and record buttons.
     */
    private void setupButtons() {

        // play button, initial state
        this.playButton = this.toggleThree;
        // Play stays disabled until a recording exists; updateButtons enables it.
        this.playButton.setEnabled(false);
        this.playButton.setVisibility(View.VISIBLE);
        this.playButton.setText(Localizer.localize("Play"));
        this.playButton.tintAlways = false;
        this.playButton.setTintColor(this.getResources().getColor(R.color.audioSecondary));
        this.playButton.setOnClickListener(view -> {
            if (recordedFile == null) {
                return;
            }
            if (player == null || !player.isPlaying()) {
                startPlayback();
            } else {
                stopPlayback();
            }
        });

        // add the recording button.
        this.recordButton = this.toggleFour;
        this.recordButton.setVisibility(View.VISIBLE);
        this.recordButton.setText(Localizer.localize("Record"));
        this.recordButton.tintAlways = false;
        this.recordButton.setTintColor(this.getResources().getColor(R.color.audioMain));
        // One button cycles: when idle it starts the countdown, during a countdown it aborts it,
        // during a recording it stops it.
        this.recordButton.setOnClickListener(view -> {
            DebugLog.log("RECORD");
            if (!recording && !countingDown) {
                // prepare for record.
                recordButton.setText(Localizer.localize("Stop"));
                stopPlayback();
                startCountdown();
                playButton.setEnabled(false);
            } else {
                if (recording) {
                    stopRecording();
                    updateButtons();
                } else {
                    resetState();
                    updateButtons();
                }
            }
        });
    }

    /**
     * Releases the recorder and deletes the file of an unfinished recording.
     */
    private void discardPendingFile() {
        // Any call also releases the active recorder, so recording cannot continue after it.
        releaseRecorder();
        deleteFile(pendingFile);
        pendingFile = null;
    }

    /**
     * (Re)set the recorder instance, to make sure we actually have one.
     */
    private void prepareRecorder() {
        // Starts with no recorder and no pending file, so a repeated countdown leaves no stray
        // file.
        discardPendingFile();
        try {
            this.recorder = new MediaRecorder();
            // MediaRecorder needs the source, then the format, then encoder settings and the
            // output file, before prepare.
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.recorder.setAudioChannels(2);
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setAudioEncodingBitRate(96000);
            // Names have one-second resolution; Locale.US keeps the digits ASCII.
            String fileName = String.format("record-%s.%s",
                    new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()),
                    OUTPUT_MEDIA_FORMAT);
            pendingFile = new File(getAudioCacheFolder(), fileName);
            recorder.setOutputFile(pendingFile.getAbsolutePath());

            recorder.prepare();
        } catch (Exception exception) {
            discardPendingFile();
            // Without a listener the error is neither reported nor the view closed; the countdown
            // is stopped either way.
            if (listener != null) {
                AppUtils.showError(getContext(), exception, "CAAudioRecorder", 308);

                this.cancel(true);
                this.contentListener.onCloseRequested();
            }

            this.stopCountdown();
        }
    }

    /**
     * Returns the folder for the audio recordings.
     */
    private String getAudioCacheFolder() {
        return new AudioFileHelper().getCachePath();
    }

    @Override
    protected void finalize() throws Throwable {
        LocalBroadcaster.removeObservers(this, this.getContext());
        super.finalize();
    }

    /**
     * Stop the recording.
     */
    public void stopRecording() {
        // release the lock screen
        this.setKeepScreenOn(false);

        this.stopAmplitudeUpdates();

        if (recorder != null && recording) {
            try {
                recorder.stop();
                // Only a non-empty file replaces recordedFile; the previous one is deleted unless
                // it is the same file, as when two takes fall in the same second.
                if (pendingFile != null && pendingFile.length() > 0) {
                    if (recordedFile != null && !recordedFile.equals(pendingFile)) {
                        deleteFile(recordedFile);
                    }
                    recordedFile = pendingFile;
                    pendingFile = null;
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        // Releases the recorder; after a successful stop pendingFile is null so nothing is
        // deleted, otherwise the failed take is.
        discardPendingFile();
        this.blinkView.setAlpha(0);

        // change state
        this.recording = false;

        // The listener is returned to timeOffset, the frame where recording began.
        if (this.listener != null) {
            // playback stopped
            this.listener.onStop();

            // move to the frame start.
            this.listener.onMovePlayhead(timeOffset);
        }
    }

    /**
     * Stop the countdown.
     */
    public void stopCountdown() {

        this.countingDown = false;
        // Removes a queued tick so the countdown cannot fire after being stopped.
        this.handler.removeCallbacks(this.countdownTask);
        if (blinkAnimation != null) {
            this.blinkAnimation.cancel();
        }
    }

    /**
     * Stop the periodic update for the amplitude.
     */
    public void stopAmplitudeUpdates() {
        this.amplitudeRunning = false;
        this.handler.removeCallbacks(this.amplitudeTask);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        this.cancel(true);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();
        this.cancel(false);
    }

    /**
     * Stop an ongoing audio playback.
     */
    private void stopPlayback() {

        // Without a player nothing is reset; with one, buttons and timeline are reset even if it
        // was not playing.
        if (this.player != null) {
            try {
                // stop the player.
                if (this.player.isPlaying()) {
                    this.player.stop();
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // change the state of the button.
            this.playButton.setText(Localizer.localize("Play"));
            // enable the record button.
            this.recordButton.setEnabled(true);
            this.timelineView.setScrollProgress(0);
            if (this.listener != null) {
                // playback stopped
                this.listener.onStop();

                // move to the frame start.
                this.listener.onMovePlayhead(this.timeOffset);
            }
        }
    }

    /**
     * Set the texts and enabled states of the buttons.
     */
    private void updateButtons() {

        // Can run before setupButtons, e.g. from the pause broadcast, while the buttons are still
        // null.
        if (this.recordButton == null || this.playButton == null) {
            return;
        }

        if (!this.recording && !this.countingDown) {
            this.recordButton.setText(Localizer.localize("Record"));
            this.recordButton.setEnabled(true);
        }

        // configure the second button.
        this.playButton.setText(Localizer.localize("Play"));
        // Play needs a finished recording and neither a recording nor a countdown in progress.
        this.playButton.setEnabled(this.recordedFile != null && !this.recording && !this.countingDown);
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int index) {
        return R.drawable.ic_audiotrack_black_24dp;
    }

    @Override
    public ViewGroup createTabView(int index) {
        // Buttons are set up before checkPermission, which may enable the record button.
        this.setupButtons();
        // Check if we got permission
        if (!checkPermission()) {
            requestPermission();
        }
        return this;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-AudioRecorder";
    }

    @Override
    public void onReset() {
        // Nothing here
    }

    /**
     * Starts the countdown.
     */
    private void startCountdown() {

        this.timelineView.clear();

        this.blinkView.setAlpha(1);
        // 750 ms times 4 runs (the first plus 3 repeats) is 3000 ms, the length of the countdown.
        blinkAnimation = new AlphaAnimation(1.0f, 0.2f);
        blinkAnimation.setDuration(750);
        blinkAnimation.setRepeatCount(3);

        this.blinkView.startAnimation(blinkAnimation);

        this.countingDown = true;
        this.countdownRemaining = 4;

        // Removing first keeps a restarted countdown from ticking twice per second.
        this.handler.removeCallbacks(this.countdownTask);
        this.handler.post(this.countdownTask);
    }

    /**
     * Start the periodic update for the amplitude. (UI refresh)
     */
    private void startAmplitudeUpdates() {
        this.amplitudeRunning = true;
        // Removing first keeps a restart from queueing a second update loop.
        this.handler.removeCallbacks(this.amplitudeTask);
        this.handler.post(this.amplitudeTask);
    }

    /**
     * Get the amplitude of the current recording.
     *
     * @return The amplitude.
     */
    public double getAmplitude() {
        if (recorder != null) {
            try {
                int maxAmplitude = recorder.getMaxAmplitude();
                // Each call reports the peak since the previous call; e.g. max 1000 gives 20 * 3 -
                // 20 = 40, and max 0 gives negative infinity, clamped to 1.
                double amplitude = Math.max(1, Math.log10(maxAmplitude) * 20 - 20);
                DebugLog.logf("Volume: %d  -  %f", new Object[]{maxAmplitude, amplitude});
                return amplitude;
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            return 0; // return silence
        } else {
            return 0;
        }
    }

    /**
     * Get the file of the currently recorded audio.
     *
     * @return Recorded audio file.
     */
    public File getRecordedAudioFile() {
        return recordedFile;
    }

    /**
     * Releases the audio player.
     */
    public void releasePlayer() {
        try {
            // Nulling the field makes repeated calls no-ops.
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Releases the audio recorder.
     */
    public void releaseRecorder() {
        try {
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public int getCurrentTimeIndex() {
        int time = 0;
        // While recording, time is wall-clock time since recordStartTime; during playback the
        // player position overrides it.
        if (recording) {
            time = (int) (System.currentTimeMillis() - recordStartTime);
        }
        if (player != null && player.isPlaying()) {
            time = player.getCurrentPosition();
        }
        // update the timeline position
        if (!recording) {
            // The timeline is moved only when not recording.
            this.timelineView.setScrollProgress(time);
        }
        // E.g. timeOffset 2000 and 1500 ms played returns 3500.
        return time + this.timeOffset;
    }

    @Override
    public void setCurrentTimeIndex(int timeIndex) {
        // we do nothing here.
    }

    private static final String OUTPUT_MEDIA_FORMAT = "m4a";

    @Override
    public void stop() {

    }
}
