/*
 * Base card view for audio pickers. It owns one lazily created MediaPlayer used for previews and
 * the listener that receives a chosen clip. Subclasses call togglePlayback from their rows and
 * override setItemPlaying to redraw them. The player is released when the view leaves the window.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

import app.ui.dialogs.CardListView;

import analytics.AnalyticsTracker;

import audio.AudioClip;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

public abstract class BaseAudioPickerView extends CardListView {

    /**
     * Media player.
     */
    protected MediaPlayer player;

    /**
     * Current item being played.
     */
    protected  AudioClip currentItem;

    public BaseAudioPickerView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Defines the AudioClip item as playing.
     */
    protected void setItemPlaying(AudioClip item)
    {
        
    }

    /**
     * Routes every playing-state change through the overridable setItemPlaying, including the
     * change made by the completion callback.
     */
    private void updatePlayingItem( AudioClip item ) {
        this.setItemPlaying(item);
    }

    /**
     * Toggles audio playback.
     */
    protected boolean togglePlayback(AudioClip item) {
        // A second tap on the clip that is currently playing stops it and returns false; a tap on
        // any other clip falls through and switches playback to it.
        if ( this.player != null && this.player.isPlaying() && this.currentItem == item ){
            this.player.stop();
            this.updatePlayingItem(null);
            return false;
        }

        this.currentItem = item;
        if ( this.player == null ) {
            // Created once on first use; its completion listener clears the playing mark when a
            // clip ends by itself.
            this.player = new MediaPlayer();
            this.player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    BaseAudioPickerView.this.updatePlayingItem(null);
                }
            } );
        }

        // The clip is marked playing before its source loads; reset returns the player to its idle
        // state so a new data source can be set even if another clip was playing.
        updatePlayingItem(item);
        this.player.reset();
        try {
            // Enabled clips are bundled assets opened by source path through a file descriptor
            // with offset and length; other clips are played from their uri.
            if ( item.enabled ) {
                AssetFileDescriptor afd = getContext().getAssets().openFd(item.getSourcePath());
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                Uri filePath = item.getUri();
                this.player.setDataSource(getContext() ,filePath );
            }

            this.player.prepare();
            this.player.start();

            return true;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportError("CAAudioChooserView",e);
        }

        return false;
    }

    /**
     * Releasing and clearing the player here means a later togglePlayback builds a fresh one.
     */
    @Override
    protected void onDetachedFromWindow() {
        if ( this.player != null )  {
            this.player.release();
            this.player = null;
        }
        super.onDetachedFromWindow();
    }

    public void setAudioChooserListener(AudioSelectionListener listener ) {
        this.listener = listener;
    }
    
    /**
     * Define a interface do listener que recebe o audio escolhido.
     **/
    public interface AudioSelectionListener {
    
        /**
         * Receives the clip the user picked from a list row.
         */
        void onAudioChosen( AudioClip audio );
    
    }
    
    /**
     * Listener to manage the selection of an audio.
     **/
    protected AudioSelectionListener listener;
}
