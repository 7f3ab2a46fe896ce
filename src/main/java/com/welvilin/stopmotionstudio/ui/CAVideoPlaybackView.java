package com.welvilin.stopmotionstudio.ui;

import app.core.DebugLog;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

/**
 * A view that plays videos easily from assets, files, URIs or raw resources without a lot of boilerplate code.
 */
public class CAVideoPlaybackView extends RelativeLayout {

    /**
     * These settings are kept on the view so that a player created after release gets them again.
     */
    private boolean autostart = true;
    private boolean muted = false;
    private boolean looping = false;
    private ExoPlayer player;
    private TextureView textureView;
    public Boolean fitToVideo = false;

    // Auto play / start.
    public void setAutostart(boolean autostart) {
        // Save.
        this.autostart = autostart;
        // We have a player, update.
        if (this.player!= null) {
            this.player.setPlayWhenReady(autostart);
        }
    }

    // Setters.
    public void setLooping(boolean looping) {
        this.looping = looping;
        // We have a player, update.
        if (this.player!= null) {
            this.player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }
    public void setMuted(boolean muted) {
        this.muted = muted;
        // We have a player, update.
        if (this.player!= null) {
            this.player.setVolume(muted ? 0 : 1);
        }
    }

    // Constructor.
    public CAVideoPlaybackView(Context context, AttributeSet attrs) {
        // Super.
        super(context, attrs);
        // Create the initial player and texture view.
        createPlayer();
    }

    public CAVideoPlaybackView(Context context) {
        // Super.
        super(context);
        // Create the initial player and texture view.
        createPlayer();
    }

    /**
     * Creates a player if none exists, so loading works again after releasePlayer. Muted and
     * looping are applied in createPlayer, and autostart is applied here.
     */
    private void loadSource(Uri uri) {
    // Try to create a player.
        createPlayer();
        // Set the media item for the uri.
        player.setMediaItem(MediaItem.fromUri(uri));
        // Set autostart.
        player.setPlayWhenReady(autostart);
        // Prepare the playback.
        player.prepare();
    }
    /**
     * Non-positive sizes are ignored, which also avoids division by zero. Integer division
     * truncates. For example, a 1920x1080 video in a 1000x800 view gives 1000x562; in a 1000x500
     * view it is clamped to 888x500. A 1080x1920 video in 1000x800 gives 450x800.
     */
    private void fitToVideoSize(int videoWidth, int videoHeigth) {
        // Fit to video.
        if (!fitToVideo || videoWidth <= 0 || videoHeigth <= 0) {
            return;
        }
        // Get the view sizes.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Get the layout.
        ViewGroup.LayoutParams vvParams = getLayoutParams();
        if (vvParams == null) {
            return;
        }
        // Position the video according his size.
        if (videoWidth > videoHeigth) {
            vvParams.width = viewWidth;
            vvParams.height = viewWidth * videoHeigth / videoWidth;
            if (vvParams.height > viewHeight) {
                // Height oversize.
                vvParams.height = viewHeight;
                vvParams.width = viewHeight * videoWidth / videoHeigth;
            }
        } else {
            vvParams.width = viewHeight * videoWidth / videoHeigth;
            vvParams.height = viewHeight;
        }
        // Set the new parameters.
        setLayoutParams(vvParams);
    }

    /**
     * Can be called repeatedly. The next load creates a fresh player, while the texture view is
     * kept.
     */
    public void releasePlayer() {
        if (player == null) {
            return;
        }
        player.release();
        player = null;
    }

    // Preload video data from asset.
    public void loadAsset(String assetPath) {
        // Parse the uri.
        loadSource(Uri.parse("asset:///"+assetPath));
    }
    // Preload video data from a path in file system.
    public void loadFile(String filePath) {
        // Parse the uri.
        loadSource(Uri.fromFile(new File(filePath)));
    }
    // Preload video data from uri.
    public void setVideoUri(Uri uri) {
        loadSource(uri);
    }
    // Preload media from raw resource.
    public void loadRawResource(int resID) {
        // Create the uri for this resource.
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(getContext().getPackageName())
                .appendPath(Integer.toString(resID))
                .build();
        loadSource(uri);
    }

    // Create the player and current video texture.
    public void createPlayer() {
        // Check if we do not have a player.
        if (player != null) {
            return;
        }
        // The texture view is created once and reused by every later player.
        if (textureView == null) {
            // Create the textureView (texture view).
            textureView = new TextureView(getContext());
            textureView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            textureView.setEnabled(false);
            addView(textureView);
        }

        // Create the player.
        player = new ExoPlayer.Builder(getContext()).build();
        // Set the player to use the texture view.
        player.setVideoTextureView(textureView);
        // Set properties.
        player.setVolume(muted ? 0 : 1);
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);

        // Set the video listener.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                DebugLog.logf("Video playback failed: %s", error.getErrorCodeName());
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // The size changed, fit to this size.
                int videoWidth = (int) (videoSize.width * videoSize.pixelWidthHeightRatio);
                int videoHeigth = videoSize.height;
                fitToVideoSize(videoWidth,videoHeigth);
            }
        });
    }

    /**
     * When there is no player, the seek is ignored.
     */
    public void seekTo(int ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detaching, the view plays nothing until a load creates a new player.
        releasePlayer();
    }
}
