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

import u0.E_2;
import u0.G_2;
import u0.d_2;
import u0.y_2;

/**
 * Full-screen player for the movie whose address arrives in the "url" intent extra. A player
 * exists only between onStart and onStop.
 */
public class CAMovieViewActivity extends Activity {

    private ExoPlayer player;
    private PlayerView playerView;

    private long playbackPosition = 0;
    private boolean playWhenReady = true;

    private Uri movieUri;

    private TextView waitingLabel;

    private void configurePlayerView() {
        playerView.setShowSubtitleButton(true);
        playerView.setKeepScreenOn(true);
    }

    /**
     * Does nothing when no player exists. Otherwise it saves the playback position and play state
     * before dropping the player, so the next initializePlayer resumes from there.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }

        playbackPosition = player.j0();
        playWhenReady = player.k();
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    private void initializePlayer() {
        // Without a "url" extra movieUri stays null, no player is built, and the waiting label
        // stays visible.
        if (player == null && movieUri != null) {
            player = new ExoPlayer.b_2(this)
                .e();

            final d_2 audioAttributes = new d_2.d_3()
                    .c(1)
                    .b(3)
                    .a();

            player.I(audioAttributes, true);
            // Preferred text languages in order, with "en" always listed last.
            final String[] subtitleLocales = new String[]{Localizer.localizedText("/en/").replace("/",""), "en"};
            player.y(
                    player.c0().a()
                            .S(subtitleLocales)
                            .J());

            player.U(new G_2.d_2() {
                @Override
                public void C(E_2 error) {
                    DebugLog.logf("Movie playback failed: %s", error.a());
                }

                @Override
                public void S(int playbackState) {
                    // State 3: the player is ready to play.
                    if (playbackState == 3) {
                        waitingLabel.setVisibility(View.INVISIBLE);
                    }
                }
            });

            playerView.setPlayer(player);
            // Starts from the position saved by releasePlayer, which is 0 on the first start.
            player.S(y_2.b(movieUri), playbackPosition);
            player.D(playWhenReady);
            player.a();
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
        String urlString = getIntent().getStringExtra("url");
        if (urlString != null) {
            movieUri = Uri.parse(urlString);
        }
    }

    /**
     * The player is built here and released in onStop, so no player lives while the activity is
     * stopped.
     */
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
