/*
 * Edits trimming and fades for one frame's audio clip. loadFrame renders the clip's PCM waveform
 * into the inner trim view. Each trim or fade change from that view is written straight into the
 * frame's clip and then passed to an optional listener. setProject has to be called before
 * loadFrame, because the muxer locates the PCM file through the project. Playhead times passed in
 * are relative to the clip and are shifted by its trim start.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import app.core.DebugLog;
import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import audio.AudioClip;
import audio.AudioMuxer;

import com.welvilin.stopmotionstudio.R;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

import waveform.WaveformRenderer;

import app.project.Frame;
import app.project.Project;

public class AudioTrimEditor extends LinearLayout {
    public interface TrimChangeListener {
        void onTrimChanged(int playhead, int trimstart, int trimend, int audioDuration);
    }

    protected TrimChangeListener trimListener;
    private final CATrimView trimView;
    private Frame frame;
    private Project project;

    public AudioTrimEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.audio_trim_editor, this);

        trimView = (findViewById(R.id.audio_trim_view));
        // The callback reads the frame, so it needs loadFrame to have run first. Fade values are
        // stored on the clip but are not passed on to the listener.
        trimView.setTrimListener((playhead, trimstart, trimend, duration, fadein, fadeout) -> {
            AudioClip audio = frame.getAudio();
            audio.setStart(trimstart);
            audio.setStop(trimend);
            audio.setFadeIn(fadein);
            audio.setFadeOut(fadeout);

            if (trimListener != null) {
                trimListener.onTrimChanged(playhead, trimstart, trimend, duration);
            }
        });
    }

    public void loadFrame(Frame frame) {
        this.frame = frame;
        CATrimView cav = (CATrimView) findViewById(R.id.audio_trim_view);
        AudioClip audio = frame.getAudio();

        // Create WaveForm Renderer
        AudioMuxer muxer = new AudioMuxer();
        // Uses the project set by setProject, which is why that call must come first.
        muxer.setTimeline(project);

        File pcmFile = null;
        // If the PCM file cannot be produced, the exception is only logged and the renderer gets a
        // null file, so the view is still set up with the clip's trim and fade values.
        try{
            pcmFile= muxer.getPcmFile(audio);
        }catch (Exception e){
            DebugLog.logException(e);
        }

        WaveformRenderer renderer = new WaveformRenderer(getContext());
        renderer.setPcmFile(pcmFile);
        cav.setup(renderer, audio.getStart(), audio.getStop(), (int)audio.getDuration(), audio.getFadeIn(), audio.getFadeOut());

    }

    public void setProject(Project project) {
        this.project = project;
    }

    public int getPlayheadTimeIndex() {
        return trimView.getPlayheadTimeIndex();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        trimView.setEnabled(enabled);
    }

    /**
     * Adds Trim and Fade tabs and selects Trim. The listener checks the selected position, not the
     * tab tags, to switch between trim and fade mode.
     */
    public void setMiddleTab(TabLayout tabs) {
        TabLayout.Tab tab = tabs.newTab();
        tab.setText(Localizer.getText("Trim"));
        tab.setTag(0);
        tabs.addTab(tab, false);
        tab.select();

        tab = tabs.newTab();
        tab.setText(Localizer.getText("Fade"));
        tab.setTag(1);
        tabs.addTab(tab, false);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tabs.getSelectedTabPosition() == 0) {
                    trimView.showTrimMode();
                } else {
                    trimView.showFadeMode();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Converts a clip-relative time to the view's time by adding the trim start. For example, 250
     * ms with a start of 1000 puts the playhead at 1250. Nothing happens when the frame has no
     * audio.
     */
    public void setPlayheadToTimeIndex(int ms) {
        AudioClip audio = frame.getAudio();
        if (audio != null) {
            int idx = ms + audio.getStart();
            trimView.setPlayheadToTimeIndex(idx);
        }
    }

    public void setTrimListener(TrimChangeListener listener) {
        this.trimListener = listener;
    }
}
