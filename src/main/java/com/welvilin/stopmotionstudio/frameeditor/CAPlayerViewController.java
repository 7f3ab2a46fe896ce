package com.welvilin.stopmotionstudio.frameeditor;

import app.core.AppUtils;
import app.core.DebugLog;
import app.core.LocalBroadcaster;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

import java.util.ArrayList;
import java.util.Hashtable;

import app.project.Frame;
import app.project.Project;

/**
 * Custom view that encapsulates the controls for the FrameEditor player.
 */
public class CAPlayerViewController extends RelativeLayout {

    /**
     * Project whose frames are played back.
     */
    private Project project;

    /**
     * Current frame list for the project.
     */
    private ArrayList frames;

    /**
     * Handler used to hide the playback controls.
     */
    private Handler handler;

    /**
     * Hides the controls with an animation; posted after playback is started.
     */
    private final Runnable hideRunnable = () -> hideControls(true);

    /**
     * Container holding the overlay controls.
     */
    private View controlsView;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Seekbar playback control.
     */
    private SeekBar timeline;

    /**
     * Shows the "elapsed time" on the playback progress bar.
     */
    private TextView elapsedText;

    /**
     * Shows the "remaining time" on the playback progress bar.
     */
    private TextView remainingText;

    /**
     * Container for the bottom panel
     */
    private View bottomPanel;

    /**
     * Receives the play and stop requests of the controls.
     */
    PlaybackListener listener;

    /**
     * Initializes the view.
     * @param context Context in which to intialize the view.
     * @param attrs Attributes for the view intialization.
     */
    public CAPlayerViewController(Context context, AttributeSet attrs) {
        // Inflating with attachToRoot true adds the layout's children to this view, so initViews
        // can find them by id.
        super(context, attrs);

        LayoutInflater.from(context)
                .inflate(R.layout.view_playback_controls, this, true);

        initViews();
    }

    /**
     * Hides the playback controls with an optional animation.
     * @param animated Whether the animation should be used or not.
     */
    private void hideControls(boolean animated) {
        // A 1 ms duration stands in for an immediate hide, which keeps the same animator and
        // listener path for both cases.
        long duration = animated ? 250 : 1;
        // Without animation the controls are hidden at once instead of waiting for the end
        // callback.
        if (!animated) {
            controlsView.setVisibility(View.GONE);
        }

        controlsView
                .animate()
                .alpha(0f)
                .setDuration(duration);

        // Moving the panel by the view height plus 500 px places it fully below the visible area
        // whatever its own height is.
        bottomPanel
                .animate()
                .translationY(getHeight() + 500)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (controlsView.getAlpha() == 0f ) {
                            controlsView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (controlsView.getAlpha() == 0f ) {
                            controlsView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

    /**
     * Initializes all the required views for the user controls.
     */
    private void initViews() {
        // Setup views.
        controlsView = findViewById(R.id.playback_view);
        bottomPanel = findViewById(R.id.bottom_panel_view);
        elapsedText = findViewById(R.id.leftTimeTextField);
        remainingText = findViewById(R.id.rightTimeTextField);

        // Timeline control.
        timeline = findViewById(R.id.playbackSeekbar);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateFrame();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                DebugLog.logDebug("Start dragging timeline");
                LocalBroadcaster.send(getContext(), "NotificationDidStartDraggingTimeline");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DebugLog.logDebug("Stop dragging timeline");
                LocalBroadcaster.send(getContext(), "NotificationDidEndDraggingTimeline");
            }
        });

        // On player tap.
        ImageButton hudButton = findViewById(R.id.hudbutton);
        hudButton.setOnClickListener(v -> {
            // Only a fully opaque overlay counts as shown. Tapping while it is partly faded shows
            // it again.
            if (controlsView.getAlpha() == 1) {
                hideControls(true);
            } else {
                showControls();
            }
        });

        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(v -> {
            // Pressing play requests playback and schedules the controls to hide.
            startAutoHide();
        });

        // The jump is wrapped in start and end drag notifications so observers treat it like a
        // user drag of the timeline.
        findViewById(R.id.reverseButton).setOnClickListener(v -> {
            LocalBroadcaster.send(getContext(), "NotificationDidStartDraggingTimeline");
            timeline.setProgress(0);
            // setProgress fires no change when the timeline is already at 0, so the frame is
            // updated explicitly to still broadcast the playhead.
            updateFrame();
            LocalBroadcaster.send(getContext(), "NotificationDidEndDraggingTimeline");
        });

        findViewById(R.id.endButton).setOnClickListener(v -> {
            LocalBroadcaster.send(getContext(), "NotificationDidStartDraggingTimeline");
            timeline.setProgress(timeline.getMax());
            // Same as the reverse button. The explicit update covers a timeline that is already at
            // its maximum.
            updateFrame();
            LocalBroadcaster.send(getContext(), "NotificationDidEndDraggingTimeline");
        });

        findViewById(R.id.exitFullScreenButton).setOnClickListener(v -> {
            if (listener != null) {
                listener.onStopRequested();
            }
        });

        LocalBroadcaster.addObserver(
            this,
            getContext(),
            "NotificationDidMovePlayhead",
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Hidden players ignore playback notifications.
                    if (CAPlayerViewController.this.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
                    if (userData == null){
                        DebugLog.logDebug("No user data!");
                        return;
                    }
                    // Only messages with TIME_IN_MS move the timeline. The broadcast from
                    // updateFrame carries no such key, so the onProgressChanged it triggers does
                    // not loop back here.
                    if (userData.containsKey("TIME_IN_MS")) {
                        int timeInMs = (int) userData.get("TIME_IN_MS");
                        // The timeline counts whole seconds, so milliseconds are truncated, for
                        // example 2500 ms gives progress 2.
                        CAPlayerViewController.this.timeline.setProgress((int) (timeInMs * 0.001));
                        CAPlayerViewController.this.updateTimeLabels();
                    }
                }
            });

        LocalBroadcaster.addObserver(this, getContext(),
        "NotificationDidStopPlaying", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (CAPlayerViewController.this.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    CAPlayerViewController.this.playButton.setImageResource(R.drawable.controls_tintable_play);
                }
            });
        LocalBroadcaster.addObserver(this, getContext(), "NotificationDidStartPlaying", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (CAPlayerViewController.this.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    CAPlayerViewController.this.playButton.setImageResource(R.drawable.controls_tintable_pause);
                }
            });

    }

    /**
     * Updates the current frame based on the jogger position.
     */
    private void updateFrame(){
        // Progress changes can arrive before setProject or reloadFrames have run.
        if (project == null || frames == null) {
            DebugLog.logDebug("Something went wrong. No project or playlist.");
            return;
        }

        // Timeline progress is in seconds, so seconds times fps gives the expanded frame index,
        // for example 3 s at 12 fps is index 36. A position past the last frame shows the last
        // frame, so the maximum always does: 33 frames at 12 fps give max 3, index 36, frame 32.
        int index = Math.min(timeline.getProgress() * project.getFramesPerSecond(), frames.size() - 1);
        if (index < 0 || frames.size() <= index) {
            DebugLog.logDebug("Index out of bounds.");
            return;
        }

        Frame frame = (Frame) frames.get(index);
        project.getFrameList().setCurrentFrame(frame);

        // Observers receive the frame together with its expanded index and total. The fade view
        // needs the index and total to compute the fade.
        LocalBroadcaster.sendWithData(
                getContext(),
                "NotificationDidMovePlayhead",
                new Hashtable<String, Object>() {{
                    put("FRAME", frame);
                    put("EXPANDED_INDEX", index);
                    put("EXPANDED_TOTAL_FRAMES", frames.size());
                }});

        updateTimeLabels();
    }

    /**
     * Shows the controls with an animation
     */
    private void showControls() {
        controlsView
                .animate()
                .alpha(1f)
                .setDuration(250);
        bottomPanel
                .animate()
                .translationY(0)
                .setDuration(250);
    }

    /**
     * Updates the time labels given the jogger position.
     */
    private void updateTimeLabels() {
        // Requires frames and project to be set, because both are dereferenced below.
        int elapsedSeconds = timeline.getProgress();

        // Remaining time uses the fractional duration, for example 30 frames at 12 fps with 1 s
        // elapsed leaves 1.5 s.
        float remainingSeconds = ( (float)frames.size()/project.getFramesPerSecond() ) - elapsedSeconds;
        elapsedText.setText(AppUtils.formatDuration(elapsedSeconds));
        remainingText.setText(AppUtils.formatDuration(remainingSeconds));
    }

    /**
     * Unregisters broadcast receivers, cleans up handlers, etc.
     * To be used when this view is discarded.
     */
    public void release() {
        // Observers are keyed by this view, so all of its receivers are removed together. A
        // pending auto hide is also dropped, so it cannot run after release.
        LocalBroadcaster.removeObservers(this, getContext());
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            handler = null;
        }
    }

    /**
     * Starts the auto hide mode of the playback controls.
     */
    public void startAutoHide() {
        if(listener != null){
            listener.onPlayRequested();
        }

        // The handler is created lazily on the main looper. A repeated press cancels the pending
        // hide and restarts the one-second delay.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler.removeCallbacks(hideRunnable);
        }
        handler.postDelayed(hideRunnable, 1000);
    }

    /**
     * Prepares the controls with the given project info.
     * @param project Project info for the player.
     */
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Reloads the expanded frames of the project, resets the timeline length and hides the controls.
     */
    public void reloadFrames(){

        // Get playlist sequenced properly.
        this.frames = project.getFrameList().getExpandedFrames();

        // Requires setProject first. The maximum is rounded up to whole seconds, for example 30
        // frames at 12 fps is 2.5 s, giving a maximum of 3.
        float durationInSeconds = (float) this.frames.size() / project.getFramesPerSecond();
        timeline.setMax((int) Math.ceil(durationInSeconds));
        // Reloading always starts with the controls hidden.
        hideControls(false);
    }

    /**
     * Listener for the play and stop requests of the controls.
     */
    interface PlaybackListener {
        /**
         * Called when the play button is pressed.
         */
        void onPlayRequested();

        /**
         * Called when the exit full screen button is pressed.
         */
        void onStopRequested();
    }
}
