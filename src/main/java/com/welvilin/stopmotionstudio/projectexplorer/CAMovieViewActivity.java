/*
 * Plays one movie full screen from the URI in the launching intent's "url" extra, using a Media3
 * ExoPlayer shown in a PlayerView. onCreate only reads the views and the URI. The player is built
 * in onStart and released in onStop. releasePlayer stores the position and play-when-ready flag so
 * the next initializePlayer resumes where playback stopped. A "please wait" label stays visible
 * until the player first reports it is ready.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import app.core.Localizer;
import app.core.DebugLog;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.welvilin.stopmotionstudio.R;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public class CAMovieViewActivity extends Activity {

    private ExoPlayer player;
    private PlayerView playerView;

    /**
     * Saved by releasePlayer and reused as the start position and autoplay flag. 0 means start at
     * the beginning, and true means playback begins as soon as the media is ready.
     */
    private long playbackPosition = 0;
    private boolean playWhenReady = true;

    private Uri movieUri;

    private TextView waitingLabel;

    private void configurePlayerView() {
        playerView.setShowSubtitleButton(true);
        playerView.setKeepScreenOn(true);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }

        // Capture the state before release, since the player cannot be queried after release().
        playbackPosition = player.getCurrentPosition();
        playWhenReady = player.getPlayWhenReady();
        // Detach the view first so it no longer references the released player.
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    private void initializePlayer() {
        // Prevents a second player if onStart runs while one exists. Skips playback entirely when
        // no "url" extra was given.
        if (player == null && movieUri != null) {
            player = new ExoPlayer.Builder(this)
                .build();

            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();

            // The second argument lets the player manage audio focus for these attributes.
            player.setAudioAttributes(audioAttributes, true);
            // Preferred subtitle languages: the localized value of "/en/" with every slash
            // removed, then plain "en" as the fallback.
            final String[] subtitleLocales = new String[]{Localizer.localizedText("/en/").replace("/",""), "en"};
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                            .setPreferredTextLanguages(subtitleLocales)
                            .build());

            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    // Errors are only logged, and the waiting label stays visible.
                    DebugLog.logf("Movie playback failed: %s", error.getErrorCodeName());
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        waitingLabel.setVisibility(View.INVISIBLE);
                    }
                }
            });

            playerView.setPlayer(player);
            // Resumes from the saved position, which is 0 on the first start.
            player.setMediaItem(MediaItem.fromUri(movieUri), playbackPosition);
            player.setPlayWhenReady(playWhenReady);
            player.prepare();
        }
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.log("CAMovieViewActivity - onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_project);

        waitingLabel = (TextView)findViewById(R.id.waitingLabel);
        waitingLabel.setText(Localizer.localizedText("Please wait while your video is being prepared."));
        playerView = (PlayerView)findViewById(R.id.playerView);
        configurePlayerView();
        // A missing extra leaves movieUri null, so initializePlayer never creates a player.
        String urlString = getIntent().getStringExtra("url");
        if (urlString != null) {
            movieUri = Uri.parse(urlString);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initializePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }
}
