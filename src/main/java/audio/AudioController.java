/*
 * Plays a project's mixed audio. prepare runs AudioMixer over the project timeline into audio.wav
 * in the audio cache directory and, when that succeeds, opens the file in a MediaPlayer. The
 * volatile flags stopped, updating and failed are shared between the caller's thread and
 * PrepareAudioTask, which runs prepare in the background and then notifies the PrepareListener.
 * setup or invalidate marks the audio stale; it is rebuilt by the next play or seek through
 * isPlayable, or by an explicit prepare(Activity).
 */
package audio;

import app.project.Project;

import app.core.FileManager;
import app.core.Cancellable;
import app.core.DebugLog;
import app.core.Localizer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import app.ui.dialogs.ImportTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import analytics.AnalyticsTracker;

import player.PlayerControl;

public class AudioController implements PlayerControl {

    protected PrepareListener prepareListener;
    private MediaPlayer player;
    private AudioMixer encoder;
    private Project project;
    private Context context;
    private volatile boolean stopped = true;
    private volatile boolean updating = false;
    private volatile boolean failed = false;

    /**
     * When the audio is stale and neither failed nor already updating, this mixes synchronously on
     * the calling thread, which can take as long as a full mix. After a failure it returns false
     * until invalidate or setup clears failed.
     */
    private boolean isPlayable()
    {
        if ((stopped || player == null)) {
            if (failed || updating) {
                return false;
            }
            // Maybe data was changed, do an update!
            prepare();
        }

        // Check myself if everything is ok now!
        return !stopped && player != null;
    }

    /**
     * Do an update of the encoded audio with the new parameter.
     */
    private void prepare() {

        // The check and set of updating happen under the lock so two threads cannot mix at once.
        // The second caller returns immediately, and updating is cleared in the finally block
        // whatever the outcome.
        synchronized (this) {
            if (updating) {
                DebugLog.log("Player is updating already.");
                return;
            }

            updating = true;
        }
        try {
            DebugLog.log("Update player.");
            String wavPath = new AudioFileInspector().getCacheDirectory();
            File wavFile = new File(wavPath, "audio.wav");

            // The mixer is built once. Its output file is set only here; the timeline on every run.
            if (encoder == null) {
                encoder = new AudioMixer();
                encoder.setOutputFile(wavFile);
            }
            encoder.setTimeline(this.project);

            encoder.clearCancel();
            boolean mixed = encoder.mix();
            // The previous player is released whether or not the new mix succeeded, so a failed
            // rebuild leaves no player.
            if (player != null) {
                player.release();
                player = null;
            }
            // Output of 44 bytes or less is treated like a failed mix.
            if (mixed && wavFile.exists() && wavFile.length() > 44) {
                player = new MediaPlayer();
                player.setDataSource(wavFile.getPath());
                try {
                    player.prepare();
                } catch (IOException e) {
                    if (wavFile.exists())
                        throw new Exception("Output-file does not exists.");
                    else
                        throw e;
                }
                player.setOnPreparedListener(mediaplayer -> DebugLog.log("prepared complete !!!"));

                player.setOnCompletionListener(mediaplayer -> DebugLog.log("playback complete !!!"));

                // Returning false leaves the error unhandled, so MediaPlayer goes on to call the
                // completion listener.
                player.setOnErrorListener((mediaplayer, what, extra) -> {
                    DebugLog.log("Error in media player." + what + " " + extra);
                    AnalyticsTracker.getInstance().trackEvent("CAAudioController", "Message", "MediaPlayer Error:" + what + " - " + extra);
                    return false;
                });

                // Only this path sets stopped to false and keeps a player; every other path ends
                // with player null.
                stopped = false;
                failed = false;
                return;
            } else {
                if (wavFile.exists()) {
                    if (!wavFile.delete()) {
                        DebugLog.log("Could not delete audio.wav");
                    }
                }
                // A cancelled mix is not recorded as a failure, so needsPreparation stays true and
                // a later prepare tries again.
                if (!encoder.isCancelled()) {
                    failed = true;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            AnalyticsTracker.getInstance().reportError("CAAudioController", e);
            if (player != null) {
                player.release();
                player = null;
            }
            failed = true;

        } finally {
            updating = false;
        }
    }

    /**
     * Invalidation defers the mix to the next play, seek or prepare(Activity).
     */
    public void setup(Project project, Context c) {
        this.project = project;
        this.context = c;

        this.invalidate();
    }

    // -----------------------------------------------
    // Functions to control the entire mediaplayer ...
    // -----------------------------------------------

    @Override
    public void play() {
        if (isPlayable()) {
            player.start();
            if (player.isPlaying()) {
                DebugLog.log("Mediaplayer is playing.");
            }
        }
    }

    /**
     * Only cancels the running mix. The mixer object is kept, and the next prepare reuses it.
     */
    public void releaseEncoder() {
        if (encoder != null) {
            encoder.cancel();
        }
    }

    @Override
    public int getCurrentTimeIndex() {
        if (!stopped && player != null) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public void release() {
        this.releaseEncoder();
        // The field is cleared and stopped is set before the old player is released, so later
        // calls see no player and isPlayable would prepare afresh.
        MediaPlayer _p = player;
        player = null;
        stopped = true;
        if (_p != null) {
            _p.release();
        }
    }

    /**
     * True while the audio is stale and the last mix did not fail. After a failure, invalidate
     * must run before this turns true again.
     */
    public boolean needsPreparation() {
        return stopped && !failed;
    }
    public boolean hasFailed() {
        return failed;
    }
    /**
     * Returns null while a prepare is running. prepareListener must be set first, because the task
     * calls it without a null check.
     */
    public Cancellable prepare(Activity activity) {

        if (updating) {
            return null;
        }

        PrepareAudioTask task = new PrepareAudioTask(activity, this);
        task.setThreadName("PrepareAudioControllerTask");

        return task.execute(null);
    }

    public void setPrepareListener(PrepareListener prepareListener) {
        this.prepareListener = prepareListener;
    }

    // -----------------------------------------------
    // Functions to control the master volume of playback ...
    // -----------------------------------------------
    public void setVolume(float vol) {
        if (player != null) {
            player.setVolume(vol, vol);
        }
    }

    public void setPlaybackRate(float rate) {
        if (player != null) player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
    }

    // -----------------------------------------------
    // Functions to control the playback ...
    // -----------------------------------------------

    public void invalidate() {
        // Leaves the current player in place; prepare releases it when the next mix runs.
        stopped = true;
        failed = false;
    }

    @Override
    public void setCurrentTimeIndex(int msec) {
        // Seeking on a stale controller first runs a full synchronous mix through isPlayable.
        if (!isPlayable()) {
            return;
        }

        player.seekTo(msec);
    }

    @Override
    public void stop() {

        if (player != null) {
            // Pauses instead of stopping, so the position is kept and stopped stays false. play
            // then resumes from there without a new mix.
            player.pause();
        }
    }

    public interface PrepareListener {
        void onPrepared();
        void onCancelled();
    }

    /**
     * Weak references let the controller and the activity be collected while the task is still
     * running, so each step checks for null before use.
     */
    private static class PrepareAudioTask extends ImportTask {
        private final WeakReference playerRef;
        private final WeakReference activityRef;

        PrepareAudioTask(Activity activity, AudioController player) {
            super(activity, "PrepareAudioControllerTask", Localizer.localize("Working…"));
            playerRef = new WeakReference<>(player);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object input) {
            return prepareInBackground((Void) input);
        }

        @Override
        protected void onPostExecute(Object object) {
            finishPrepare((Void) object);
        }

        protected Void prepareInBackground(Void voids) {

            if (isCancelled()) {
                return null;
            }

            AudioController p = (AudioController) playerRef.get();
            if (p != null) {
                p.prepare();
            }
            return null;
        }

        @Override
        public void onCancel() {
            AudioController p = (AudioController) playerRef.get();
            if (p != null) {
                p.releaseEncoder();
                // Cancels the mix first and then tells the listener, before the base class does
                // its own cancel handling.
                p.prepareListener.onCancelled();
            }
            super.onCancel();
        }

        protected void finishPrepare(Void failedValue) {
            super.onPostExecute(failedValue);

            // A cancelled task returns here without calling onPrepared, because onCancel already
            // told the listener.
            if (isCancelled()) {
                return;
            }

            AudioController p = (AudioController) playerRef.get();
            if (p != null) {
                Activity a = (Activity)activityRef.get();
                // A failed mix triggers a storage-space check, but only while the activity is
                // alive and not finishing.
                if (p.hasFailed() && a != null && !a.isFinishing()) {
                    FileManager.checkStorageSpace((Activity) a, false);
                }
                // onPrepared fires for failed mixes too, so the listener has to check hasFailed.
                p.prepareListener.onPrepared();
            }
        }
    }
}
