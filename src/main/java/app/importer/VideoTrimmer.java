/*
 * Builds the whole trim card in the constructor. It reads the video length once and sizes both
 * sliders to it in milliseconds. It then shows the frame at time zero and refuses the video when
 * that frame cannot be decoded. While the user drags, one shared listener keeps the start at or
 * before the end and rewrites the range label. Once the card is attached under a navigation
 * controller, Next decodes the start frame again and hands the uri, that frame and both times to
 * the listener.
 */
package app.importer;

import app.core.DebugLog;
import app.core.Localizer;
import app.project.Project;
import app.ui.dialogs.CardListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.ui.CATextButton;

/**
 * Card that lets the user pick the part of a video to import: a preview of the frame at the
 * start, and start and end sliders in milliseconds. "Next" reports the range and the preview.
 */
public class VideoTrimmer extends CardListView {

    public interface VideoTrimListener {
        void onVideoTrimmed(Uri inputUri, Bitmap previewImage, long trimStartTimeInMs, long trimEndTimeInMs);
    }

    private final Uri uri;
    private final ImageView previewView;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final TextView rangeLabel;
    /**
     * Null until setVideoTrimListener runs; Next does nothing while it is null.
     */
    private VideoTrimListener listener;
    /**
     * Stays 0 when the duration cannot be read, which gives both sliders a range of 0..0.
     */
    private long durationMs;

    public VideoTrimmer(Context context, AttributeSet attrs, Uri uri, Project project) throws Exception {
        super(context, attrs);
        this.uri = uri;
        setOrientation(VERTICAL);
        setTitle(Localizer.localize("Trim Video"));
        previewView = new ImageView(context);
        previewView.setAdjustViewBounds(true);
        // Height 0 with weight 1 lets the preview take whatever height the label and sliders leave
        // over.
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        rangeLabel = new TextView(context);
        addView(rangeLabel);
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        addView(startBar);
        addView(endBar);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration key holds milliseconds as a decimal string; a missing key leaves the
            // length at 0.
            durationMs = duration != null ? Long.parseLong(duration) : 0;
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            try { retriever.release(); } catch (Exception e) { DebugLog.logException(e); }
        }
        startBar.setMax((int) durationMs);
        endBar.setMax((int) durationMs);
        // The end starts at the full length, so the whole video is selected until the user moves a
        // slider.
        endBar.setProgress((int) durationMs);
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end.
                if (seekBar == startBar && progress > endBar.getProgress()) startBar.setProgress(endBar.getProgress());
                // A drag of the end below the start is pulled back the same way. The setProgress
                // call fires this listener again, where the clamp no longer applies, so there is
                // no loop.
                if (seekBar == endBar && progress < startBar.getProgress()) endBar.setProgress(startBar.getProgress());
                updateRange();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Each decode opens a new retriever, so the preview is refreshed once per finished
                // drag of the start slider, not on every progress step.
                if (seekBar == startBar) previewView.setImageBitmap(frameAt(startBar.getProgress()));
            }
        };
        startBar.setOnSeekBarChangeListener(onChange);
        endBar.setOnSeekBarChangeListener(onChange);
        Bitmap preview = frameAt(0);
        // A video whose frames cannot be decoded is refused before the trim card opens.
        if (preview == null) throw new Exception("Video format is not supported.");
        previewView.setImageBitmap(preview);
        updateRange();
    }

    public void setVideoTrimListener(VideoTrimListener listener) {
        this.listener = listener;
    }

    /**
     * Shows seconds with one decimal and a dot separator whatever the device locale, e.g. 1500 and
     * 4000 ms give "1.5 s - 4.0 s".
     */
    private void updateRange() {
        rangeLabel.setText(String.format(java.util.Locale.US, "%.1f s - %.1f s",
                startBar.getProgress() / 1000.0, endBar.getProgress() / 1000.0));
    }

    /** The video frame at the given time, or null when it cannot be decoded. */
    private Bitmap frameAt(long timeMs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            // The time is passed in microseconds, so 2500 ms becomes 2,500,000.
            // OPTION_CLOSEST_SYNC returns the sync frame nearest to it, so the picture can come
            // from a slightly different time.
            return retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            DebugLog.logException(e);
            return null;
        } finally {
            try { retriever.release(); } catch (Exception e) { DebugLog.logException(e); }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a navigation controller there is no bar to fill, and no buttons are set up.
        if (getNavigationController() == null) return;
        CATextButton rightBarButton = getNavigationController().getNavigationBar().getRightButton();
        rightBarButton.setText(Localizer.translate("Next"));
        rightBarButton.setVisibility(View.VISIBLE);
        rightBarButton.setOnClickListener((v) -> {
            if (listener != null) {
                // The preview is decoded afresh at the start time and is null when decoding fails.
                listener.onVideoTrimmed(uri, frameAt(startBar.getProgress()), startBar.getProgress(), endBar.getProgress());
            }
        });
        CATextButton leftBarButton = getNavigationController().getNavigationBar().getLeftButton();
        leftBarButton.setText(Localizer.translate("Cancel"));
        leftBarButton.setVisibility(View.VISIBLE);
        leftBarButton.setOnClickListener((v) -> close());
    }
}
