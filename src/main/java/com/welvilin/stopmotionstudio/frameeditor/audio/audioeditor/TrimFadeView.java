/*
 * Hosts the trim-and-fade control for one frame's audio clip, drawing its waveform and writing
 * trim and fade edits straight into the frame's AudioClip. On each edit CATrimView calls the
 * listener set in the constructor, which stores start, stop, fade-in and fade-out on the clip and
 * forwards the four trim values to the TrimListener. setProject must be called before setFrame,
 * because setFrame builds the waveform's PCM file through an AudioMixer bound to the project.
 * Playhead times passed in are relative to the clip start and are converted to the trim view's
 * absolute positions.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import waveform.WaveformRenderer;

import com.welvilin.stopmotionstudio.R;

import app.project.Frame;
import app.project.Project;

import app.core.Localizer;
import app.core.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import audio.AudioClip;
import audio.AudioMixer;

public class TrimFadeView extends LinearLayout {

    protected TrimListener trimListener;
    private final CATrimView trimView;
    private Frame frame;
    private Project project;

    public TrimFadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.audio_trim_editor, this);

        trimView = findViewById(R.id.audio_trim_view);
        // Runs on each edit in the trim view; frame must be set by then, because it is read
        // without a null check.
        trimView.setTrimListener((realStartTimestamp, newStartTimestamp, newEndTimestamp ,realEnTimestamp,newFadeLeftWidth,newFadeRightWidth) -> {
            AudioClip audioClip = frame.getAudio();
            audioClip.setStart(newStartTimestamp);
            audioClip.setStop(newEndTimestamp);
            audioClip.setFadeIn(newFadeLeftWidth);
            audioClip.setFadeOut(newFadeRightWidth);
            // forward notification
            if (trimListener != null) {
                trimListener.onTrimChanged(realStartTimestamp, newStartTimestamp, newEndTimestamp ,realEnTimestamp);
            }
        });
    }


    public void setFrame(Frame frame) {
        this.frame = frame;
        CATrimView trim = findViewById(R.id.audio_trim_view);
        AudioClip audio = this.frame.getAudio();

        // If PCM conversion throws, the exception is logged and the renderer receives a null file.
        File file = null;
        AudioMixer mixer = new AudioMixer();
        mixer.setTimeline(project);
        try {
            file = mixer.toPcm(audio);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        WaveformRenderer renderer = new WaveformRenderer(getContext());
        renderer.setAudioFile(file);

        // Initializes the trim view with the clip's saved start, stop, full duration (cast to int)
        // and fade widths.
        trim.initTrimWithOffsets(renderer,
                audio.getStart(),
                audio.getStop(),
                (int)audio.getDuration(),
                audio.getFadeIn(),
                audio.getFadeOut());
    }


    public void setProject(Project project) {
        this.project = project;
    }

    public int getPlayheadTimeIndex() {
        // Returns the trim view's position unchanged; AudioEditorView uses it directly as the
        // player's seek target.
        return trimView.getPlayheadTimeIndex();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        trimView.setEnabled(enabled);
    }

    public void setMiddleTab(TabLayout layout) {
        TabLayout.Tab tabTrim = layout.newTab();
        tabTrim.setText(Localizer.getText("Trim"));
        tabTrim.setTag(0);
        layout.addTab(tabTrim, false);
        // Trim is selected before the listener below is added, so this first selection does not
        // switch markers.
        tabTrim.select();

        TabLayout.Tab tabFade = layout.newTab();
        tabFade.setText(Localizer.getText("Fade"));
        tabFade.setTag(1);
        layout.addTab(tabFade, false);

        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 (Trim) shows the trim markers; every other position shows the fade
                // markers.
                if(layout.getSelectedTabPosition() == 0){
                    trimView.showTrimMarkers();
                }else{
                    trimView.showFadeMarkers();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Sets the playhead position to bring the slider in line with different time index.
     * @param timeIndex current time index as integer
     */
    public void setPlayheadToTimeIndex(int timeIndex) {
        AudioClip audio = frame.getAudio();
        if (audio != null) {
            // Converts a clip-relative time to the trim view's absolute time by adding the clip
            // start: 300 with start 1000 gives 1300.
            int index = timeIndex + audio.getStart();
            trimView.setPlayheadToTimeIndex(index);
        }
    }

    public void setTrimListener(TrimListener listener) {
        this.trimListener = listener;
    }

    public interface TrimListener {
        void onTrimChanged(int real_start_point, int new_start_point, int new_end_point, int real_end_point);
    }
}
