package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;
import app.project.Project;

import app.core.LocalBroadcaster;
import app.core.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Hashtable;
import java.util.List;

import audio.AudioController;
import player.PlayerControl;

/**
 * Controls slideshow playback (play, pause, resume, stop) and audio synchronization.
 *
 */
public class PlaybackController{

    private Context     context;
    private PlayerControl player ;
    private Project project;

    private boolean    playing    ;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playing)
            {
                return;
            }
            if (!paused)
            {
                advancePlayhead();
            }
            if (playing)
            {
                // Re-posts roughly 30 times a second while playing. It stops once playing is
                // false.
                handler.postDelayed(this, 33);
            }
        }
    };
    private List frames     ;
    private double msPerFrame;
    private int startTimeIndex;
    private int baseTimeIndex;
    private int endTimeIndex;
    private long startTimeMs;
    boolean loop;
    boolean playWithLive;
    boolean autoRewind;
    private boolean         paused     = false ;

    private void advancePlayhead()
    {
        int audioTimeInMs = this.player.getCurrentTimeIndex();
        // A negative player time means no audio, so the clock is used instead.
        boolean usingAudio = audioTimeInMs >= 0;
        if (!usingAudio)
        {
            // Without audio, time comes from the clock, e.g. a base of 1000 ms plus 500 ms elapsed
            // gives 1500.
            audioTimeInMs = baseTimeIndex + (int) (SystemClock.elapsedRealtime() - startTimeMs);
        }

        if (audioTimeInMs >= this.endTimeIndex)
        {
            if (loop) {
                if (usingAudio)
                {
                    // With audio, the player is restarted at the loop start. The clock base is
                    // reset in both cases.
                    this.player.stop();
                    this.player.setCurrentTimeIndex(this.startTimeIndex);
                    this.player.play();
                }
                startTimeMs = SystemClock.elapsedRealtime();
                baseTimeIndex = startTimeIndex;
            }
            else {
                this.stop();
            }
            // The tick that reaches the end posts no playhead notification.
            return;
        }

        final int time = audioTimeInMs;
        // E.g. at 12 fps each frame lasts 83.33 ms, so 1000 ms maps to frame 12.
        final int frameIndex = (int) (time / this.msPerFrame);
        if (frameIndex >= 0 && frameIndex < this.frames.size())
        {
            final Frame frame = (Frame)this.frames.get(frameIndex);
            final int allFrames = this.frames.size();
            LocalBroadcaster.sendWithData(this.context, "NotificationDidMovePlayhead", new Hashtable() {{
                put("TIME_IN_MS", time);
                put("FRAME", frame);
                put("EXPANDED_INDEX", frameIndex);
                put("EXPANDED_TOTAL_FRAMES", allFrames);
            }});
        }
    }


    public void beginScrubbing()
    {
        // only pause while playing.
        if (this.playing)
        {
            // playing stays true, so ticks keep running without advancing, and the clock time
            // reached so far is kept as the base. A drag begins again on every move, so the time
            // is added only once per pause.
            if (!this.paused)
            {
                this.baseTimeIndex += (int) (SystemClock.elapsedRealtime() - this.startTimeMs);
            }
            this.paused = true;
            this.player.stop();
        }
    }

    /**
     * Start play a slideshow.
     * @param startIndex    start playing at this frame index, -1 to start at the current frame.
     * @param endIndex      stop playing after this frame index, -1 to play to the end.
     */
    public void play(int startIndex, int endIndex)
    {
        if (this.playing)
        {
            // don't start playing if we are playing.
            return;
        }

        if (this.project == null || this.project.getFrameList() == null || this.player == null){
            DebugLog.log("Play ignored: no project.");
            return;
        }

        // create expanded frames...
        this.frames = project.getFrameList().getExpandedFrames();
        this.msPerFrame = (1/new Double(this.project.getFrameRate())) * 1000;

        // convert start and end index to time index (on frames).
        if (startIndex == -1){
            this.startTimeIndex = 0;
        }
        else{
            Frame startFrame = project.getFrameList().getFrame(startIndex);
            int startFrameIndex = this.frames.indexOf(startFrame);
            // Rounding up keeps the start time inside the start frame.
            this.startTimeIndex = (int) Math.ceil(this.msPerFrame * startFrameIndex);
        }

        if (endIndex == -1){
            endIndex = this.frames.size()-1;
            // The end time is the end of the last expanded frame.
            this.endTimeIndex   = (int) (this.msPerFrame * this.frames.size());
        }
        else{
            // The end time is the start of the frame after endIndex, so the frame at endIndex
            // plays in full.
            Frame endFrame = project.getFrameList().getFrame(endIndex+1);
            int endFrameIndex = this.frames.indexOf(endFrame);

            // the end frame is not a valid frame index anymore, this means that the
            // end frame is the last frame in the slide show.
            if (endFrameIndex == -1) { endFrameIndex = this.frames.size(); }

            this.endTimeIndex   = (int) (this.msPerFrame * (float) endFrameIndex);
            endIndex = this.frames.indexOf(project.getFrameList().getFrame(endIndex));
        }

        // get the slideshow current reproduction index.
        int currentTime = startTimeIndex;
        // Starting with -1 begins at the current frame, but loops return to time 0.
        if (startIndex == -1)
        {
            Frame hFrame = project.getFrameList().getCurrentFrame();
            int hIndex = this.frames.indexOf(hFrame);
            currentTime = (int)Math.ceil(hIndex * msPerFrame);
        }

        Frame hFrame = project.getFrameList().getCurrentFrame();
        int hIndex = this.frames.indexOf(hFrame);

        // When the current frame is already the end frame, play starts from startTimeIndex
        // instead, so it does not stop at once.
        if (hIndex == endIndex){
            DebugLog.log("Start time index and end are on the same frame!");
            currentTime = this.startTimeIndex;
        }

        this.player.setCurrentTimeIndex(currentTime);

        this.player.play();

        this.startTimeMs = SystemClock.elapsedRealtime();
        this.baseTimeIndex = currentTime;

        this.playing = true;
        this.paused  = false;

        // Removing first keeps a single tick chain running.
        this.handler.removeCallbacks(this.tickRunnable);
        this.handler.post(this.tickRunnable);

        // notify a play start.
        LocalBroadcaster.send(this.context, "NotificationDidStartPlaying");
    }

    public void setup(Project project, Context context, AudioController player){
        this.project = project;
        this.context = context;
        this.player  = player;
    }


    public void endScrubbing()
    {
        // resume play if is on pause mode.
        if (this.playing)
        {
            this.paused = false;
            this.startTimeMs = SystemClock.elapsedRealtime();
            this.player.play();
        }
    }

    public void seekToIndex(int frameIndex)
    {
        if (this.paused)
        {
            // Only applies while paused; uses the same frame-to-milliseconds conversion as play.
            int currentTime = (int) Math.ceil( (1/new Double(this.project.getFrameRate())) * 1000 * frameIndex);
            this.player.setCurrentTimeIndex(currentTime);
            this.baseTimeIndex = currentTime;
        }
    }

    public void setAudioSource(PlayerControl player)
    {
        this.player = player;
    }

    /**
     * Stop slide show reproduction.
     */
    public void stop()
    {
        // stop slides show.
        this.playing = false;
        this.handler.removeCallbacks(this.tickRunnable);
        if (this.player != null)
        {
            this.player.stop();
        }

        // notify a play end.
        LocalBroadcaster.send(this.context, "NotificationDidStopPlaying");
    }

}
