/*
 * Records microphone audio into an m4a file in the audio cache folder, plays it back, and reports
 * elapsed time and loudness to a timeline view and an AudioEditorListener. Pressing record starts
 * a one-second timer whose ticks are passed through a Handler: the recorder is prepared on one
 * tick and started on the next. The timer tasks stop themselves when they next run and find their
 * flag cleared, so the stop methods only change state. getTabView must run before the buttons
 * respond, because it wires them and asks for microphone permission.
 */
package audio2;

import app.core.AppUtils;
import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.core.Localizer;

import analytics.AnalyticsTracker;
import audio.AudioFileHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor.AudioEditorPanel.AudioEditorListener;
import com.welvilin.stopmotionstudio.frameeditor.audio.audiorecorder.CAAudioRecorderTimelineView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationPanel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import panels.TabbedPanel;

public class AudioRecorderView extends ConfigurationPanel implements TabbedPanel {

    /**
     * Built new for each take in prepareRecorder, and null again once released.
     */
    private MediaRecorder recorder;

    private MediaPlayer player;

    private CAToggleButton playButton;
    private CAToggleButton recordButton;

    private boolean recording;
    /**
     * Latest take; its path is chosen in prepareRecorder before the recorder is prepared.
     */
    private File recordedFile;
    private final View indicatorView;
    private final CAAudioRecorderTimelineView timelineView;
    /**
     * Kept so cancelCountdown can stop the indicator blinking early.
     */
    AlphaAnimation blinkAnimation;
    /**
     * Wall-clock milliseconds at the start of recording; getCurrentTimeIndex measures elapsed time
     * from it.
     */
    long recordStartTime;
    /**
     * Added to every time index this view reports, both to callers and to the listener.
     */
    private final int timeOffset;
    private Timer countdownTimer;
    protected AudioEditorListener listener;
    private boolean countingDown;
    /**
     * Counts down from 4 on each tick handled by the Handler.
     */
    private int countdownValue;
    private Timer amplitudeTimer;
    /**
     * Read by AmplitudeTask on the timer thread; clearing it ends sampling on that task's next
     * run.
     */
    private boolean amplitudeActive;

    public AudioRecorderView(Context context, AttributeSet attrs, int timeOffset) {
        super(context, attrs);
        this.title = Localizer.localizeTitle("Record Audio");
        this.timeOffset = timeOffset;

        LayoutInflater.from(context).inflate(2131427371, this);

        this.indicatorView = this.findViewById(2131230834);
        this.indicatorView.setAlpha(0.0F);

        // A pause of the frame editor ends any recording and playback, so neither keeps running
        // behind a paused screen.
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioRecorderView.this.recording) {
                    AudioRecorderView.this.stopRecording();
                }

                AudioRecorderView.this.stopPlayback();
            }
        });

        this.timelineView = this.findViewById(2131230835);
    }

    /**
     * onCancel passes true and onApply passes false. Removing the observers also drops a
     * PermissionReceiver still waiting for a result.
     */
    final void cancelRecording(boolean deleteFile) {
        LocalBroadcaster.removeObservers(this, this.getContext());
        DebugLog.logDebug("Cancel");
        this.cancelCountdown();
        this.stopRecording();
        this.stopPlayback();
        if (this.recording && deleteFile) {
            this.stopRecording();

            File file;
            if ((file = this.recordedFile) != null) {
                file.delete();
            }
        }

        this.releaseRecorder();
        this.releasePlayer();
    }

    final boolean hasRecordPermission() {
        if (ContextCompat.checkSelfPermission(this.getContext(), "android.permission.RECORD_AUDIO") == 0) {
            // Only ever enables the record button here; nothing in this method disables it.
            this.primaryButton.setEnabled(true);
            return true;
        } else {
            DebugLog.logDebug("No permission!!!");
            return false;
        }
    }

    /**
     * Does nothing while already playing. The record button stays disabled until stopPlayback
     * runs, either from the play button or from the completion listener.
     */
    private void startPlayback() {
        if (this.player == null || !this.player.isPlaying()) {
            this.playButton.setText(Localizer.localize("Stop"));
            this.recordButton.setEnabled(false);
            if (this.player == null) {
                this.player = new MediaPlayer();
            }

            try {
                // reset lets one player be reused for a new data source after an earlier take or a
                // stop.
                this.player.reset();
                this.player.setDataSource(this.recordedFile.getPath());
                this.player.prepare();
                this.player.start();
            } catch (Exception ex) {
                AnalyticsTracker.getInstance().reportError("CAAudioRecorderViewController", ex);
                return;
            }

            if (this.listener != null) {
                this.listener.onPlaybackStarted();
            }

            this.player.setOnCompletionListener(mediaPlayer -> {
                AudioRecorderView.this.stopPlayback();
            });
        }
    }

    /**
     * Reuses the panel's two buttons. Play starts disabled and is enabled only after a take
     * exists.
     */
    private void setupButtons() {
        this.playButton = this.secondaryButton;
        this.playButton.setEnabled(false);
        this.playButton.setVisibility(View.VISIBLE);
        this.playButton.setText(Localizer.localize("Play"));
        this.playButton.toggleMode = false;
        this.playButton.setTintColor(this.getResources().getColor(2131034923));

        this.playButton.setOnClickListener(view -> {
            if (this.recordedFile != null) {
                if (this.player != null && this.player.isPlaying()) {
                    this.stopPlayback();
                } else {
                    this.startPlayback();
                }
            }
        });
        this.recordButton = this.primaryButton;
        this.recordButton.setVisibility(View.VISIBLE);
        this.recordButton.setText(Localizer.localize("Record"));
        this.recordButton.toggleMode = false;
        this.recordButton.setTintColor(this.getResources().getColor(2131034922));
        this.recordButton.setOnClickListener((view) -> {
            DebugLog.logDebug("RECORD");
            // The click does one of three things. When idle it starts the countdown. During the
            // countdown it cancels it. While recording it stops the recording.
            if (!this.recording && !this.countingDown) {
                this.recordButton.setText(Localizer.localize("Stop"));
                this.stopPlayback();
                this.startCountdown();
                this.playButton.setEnabled(false);
            } else {
                if (!this.recording) {
                    this.cancelCountdown();
                    this.recordButton.setText(Localizer.localize("Record"));
                    if (this.recordedFile != null) {
                        this.playButton.setEnabled(true);
                    }
                } else {
                    this.recordButton.setText(Localizer.localize("Record"));
                    this.stopRecording();
                    if (this.recordedFile != null) {
                        this.playButton.setEnabled(true);
                    }

                }
            }
        });
    }

    /**
     * Runs on the tick before recording starts. The file name uses a timestamp with second
     * resolution, in the US locale so that the digits stay ASCII.
     */
    private void prepareRecorder() {
        try {
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(1);
            this.recorder.setOutputFormat(2);
            this.recorder.setAudioEncoder(3);
            this.recorder.setAudioChannels(2);
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setAudioEncodingBitRate(96000);
            String format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
            String filename = String.format("record-%s.%s", format, "m4a");
            this.recordedFile = new File(this.getAudioCacheFolder(), filename);
            this.recorder.setOutputFile(this.recordedFile.getAbsolutePath());
            this.recorder.prepare();
        } catch (Exception ex) {
            // Only with a listener attached is the error shown and the panel closed. Cancelling
            // the countdown in every case stops the timer before it reaches the start step.
            if (this.listener != null) {
                AppUtils.showError(this.getContext(), ex, "CAAudioRecorder", 308);
                this.cancelRecording(true);
                this.delegate.close();
            }

            this.cancelCountdown();
        }
    }

    private void requestRecordPermission() {
        LocalBroadcaster.addObserver(this, this.getContext(), "NotificationRequestPermissionsResult", new PermissionReceiver(this));

        // The answer comes back as the broadcast that PermissionReceiver, registered just above,
        // listens for.
        ActivityCompat.requestPermissions((Activity) this.getContext(), new String[]{"android.permission.RECORD_AUDIO"}, 28728);
    }

    private void startRecording() {
        try {
            // The start time is taken before recorder.start(), so the elapsed time includes the
            // recorder's start-up delay.
            this.recordStartTime = System.currentTimeMillis();
            this.recorder.start();
            // Set only after start() succeeds. A failed start leaves the view not recording, and
            // the amplitude timer never begins.
            this.recording = true;
            this.startAmplitudeTimer();
            this.setKeepScreenOn(true);
        } catch (Exception ex) {
            AppUtils.showError(this.getContext(), ex, "CAAudioRecorder", 325);
        }
    }

    private void startCountdown() {
        this.timelineView.reset();
        this.indicatorView.setAlpha(1.0F);
        // 750 ms with 3 repeats gives four blinks, about 3000 ms, matching the three ticks after
        // the first one.
        AlphaAnimation blinkAnimation = this.blinkAnimation = new AlphaAnimation(1.0F, 0.2F);
        blinkAnimation.setDuration(750L);
        blinkAnimation.setRepeatCount(3);
        this.indicatorView.startAnimation(blinkAnimation);
        this.countingDown = true;
        this.countdownValue = 4;
        this.countdownTimer = new Timer();
        // The first tick fires at once, so the count goes 3, 2, 1, 0 at 0, 1, 2 and 3 seconds.
        this.countdownTimer.schedule(new CountdownTask(), 0L, 1000L);
    }

    // One tick per second: the recorder is prepared one tick before recording starts.
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The Handler was built on the thread that built the view, so the recorder is prepared
            // and started on that thread and not on the Timer thread.
            AudioRecorderView.this.countdownValue--;
            switch (AudioRecorderView.this.countdownValue) {
                case 0:
                    if (AudioRecorderView.this.listener != null) {
                        AudioRecorderView.this.listener.onPlaybackStarted();
                    }

                    AudioRecorderView.this.startRecording();
                    // Clearing the flag makes CountdownTask cancel its timer on the next run.
                    AudioRecorderView.this.cancelCountdown();
                    break;
                case 1:
                    AudioRecorderView.this.prepareRecorder();
            }

            return true;
        }
    });

    private void startAmplitudeTimer() {
        this.amplitudeActive = true;
        this.amplitudeTimer = new Timer();
        // Samples the level every 100 ms from the first moment of recording.
        this.amplitudeTimer.schedule(new AmplitudeTask(), 0L, 100L);
    }

    /**
     * Does nothing when no player was ever made. Otherwise it resets the play button, the timeline
     * and the listener's playhead to the start of this take, that is, to timeOffset.
     */
    private void stopPlayback() {
        if (this.player != null) {
            try {
                if (this.player.isPlaying()) {
                    this.player.stop();
                }
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }

            this.playButton.setText(Localizer.localize("Play"));
            this.recordButton.setEnabled(true);
            this.timelineView.setTimeIndex(0);
            if (this.listener != null) {
                this.listener.onPlaybackStopped();
                this.listener.onPlayheadMoved(this.timeOffset);
            }
        }


    }

    private String getAudioCacheFolder() {
        AudioFileHelper helper = new AudioFileHelper();
        return helper.getCachePath();
    }

    /**
     * Setting player to null makes startPlayback build a new one next time.
     */
    public void releasePlayer() {
        try {
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }


    }

    public void releaseRecorder() {
        try {
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

    }

    /**
     * Works with no recorder too. It always hides the indicator, flags sampling to stop and
     * notifies the listener.
     */
    public void stopRecording() {
        this.setKeepScreenOn(false);
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }

        this.indicatorView.setAlpha(0.0F);
        this.stopAmplitudeTimer();
        this.recording = false;
        if (this.listener != null) {
            this.listener.onPlaybackStopped();
            this.listener.onPlayheadMoved(this.timeOffset);
        }

    }

    public void cancelCountdown() {
        this.countingDown = false;
        if (this.blinkAnimation != null) {
            this.blinkAnimation.cancel();
        }

    }

    /**
     * Only clears the flag; AmplitudeTask cancels its own timer when it next runs.
     */
    public void stopAmplitudeTimer() {
        this.amplitudeActive = false;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onCancel() {
        super.onCancel();
        this.cancelRecording(true);
    }

    @Override
    public void onApply() {
        super.onApply();
        this.cancelRecording(false);
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    protected void finalize() throws Throwable {
        LocalBroadcaster.removeObservers(this, this.getContext());
        super.finalize();
    }

    @Override
    public int getTabIcon(int index) {
        return 2131165481;
    }

    public double getAmplitude() {
        if (this.recorder != null) {
            try {
                int max = this.recorder.getMaxAmplitude();
                // Converts the peak to decibels, minus 20, with a floor of 1. Example: a peak of
                // 1000 gives 20 × 3 − 20 = 40. A peak of 0 gives log10(0) = −∞, so the result is
                // 1.
                double volume = Math.max(1.0, 20.0 * Math.log10(max) - 20.0);
                DebugLog.logDebugFormat("Volume: %d  -  %f", max, volume);
                return volume;
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }

        return 0.0D;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-AudioRecorder";
    }

    /**
     * Uses the elapsed recording time, or the player position if playing, else 0, then adds
     * timeOffset. Example: 2500 ms into a recording with an offset of 1000 returns 3500. While
     * recording, the timeline is not moved from here.
     */
    @Override
    public int getCurrentTimeIndex() {
        int currentPosition = 0;
        if (this.recording) {
            currentPosition = (int) (System.currentTimeMillis() - this.recordStartTime);
        }

        if (this.player != null && this.player.isPlaying()) {
            currentPosition = this.player.getCurrentPosition();
        }

        if (!this.recording) {
            this.timelineView.setTimeIndex(currentPosition);
        }

        return currentPosition + this.timeOffset;
    }

    public File getRecordedAudioFile() {
        return this.recordedFile;
    }


    @Override
    public ViewGroup getTabView(int index) {
        this.setupButtons();
        // Asks for permission each time the tab view is fetched without it.
        if (!this.hasRecordPermission()) {
            this.requestRecordPermission();
        }

        return this;
    }

    public void setCAAudioRecorderListener(AudioEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public void setCurrentTimeIndex(int index) {
    }

    @Override
    public void stop() {
    }

    private class AmplitudeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the amplitude is read here and handed to the timeline
            // on its UI thread with post.
            if (!AudioRecorderView.this.amplitudeActive) {
                AudioRecorderView.this.amplitudeTimer.cancel();
                AudioRecorderView.this.amplitudeTimer.purge();
            } else {
                double amplitude = AudioRecorderView.this.getAmplitude();
                AudioRecorderView.this.timelineView.post(() -> {
                    AudioRecorderView.this.timelineView.addAmplitude(amplitude);
                });
            }
        }
    }

    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            if (!AudioRecorderView.this.countingDown) {
                AudioRecorderView.this.countdownTimer.cancel();
                AudioRecorderView.this.countdownTimer.purge();
            } else {
                // The tick itself does no work; the Handler thread does the counting.
                AudioRecorderView.this.handler.obtainMessage(1).sendToTarget();
            }
        }
    }

}
