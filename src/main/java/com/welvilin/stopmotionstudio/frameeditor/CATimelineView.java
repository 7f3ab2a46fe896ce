/*
 * Shows a horizontally scrolling strip of frame thumbnails with an audio lane beneath it, and
 * turns the scroll position into the project's current frame. The constructor inflates the layout
 * and adds a start spacer, thumbnailCount fixed-width image cells and an end spacer. After layout
 * it widens both spacers and the overlay to half the content width. setProject must run before any
 * scroll, because the scroll listener, selectFrameAt and the scrollTo methods read project and
 * frames, which reloadData fills. Scrolling maps scrollX to an expanded-frame index, and a
 * received playhead broadcast scrolls the strip by time, which in turn selects the frame.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;
import app.project.Project;

import app.core.LocalBroadcaster;
import app.core.DeviceInfo;
import app.core.AppUtils;
import app.core.DebugLog;

import audio.AudioClip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class CATimelineView extends LinearLayout {
    private Project project;
    private Context context;
    /**
     * Expanded frame list taken from the project's frame list by reloadData. Scroll positions map
     * to indexes into this list.
     */
    private ArrayList frames;
    private ImageProducer imageProducer;
    /**
     * Number of thumbnail cells. The row width is this count times the cell width whatever the
     * frame count, so with 60 frames each cell stands for 4 frames.
     */
    private int thumbnailCount = 15;

    /**
     * Last index selected by selectFrameAt. It starts at 0, so index 0 counts as already selected
     * until another index is chosen.
     */
    private int currentIndex;
    private TextView timeLabel;
    private LinearLayout thumbnailContainer;
    private CATimelineAudioView audioView;
    private HorizontalScrollView scrollView;
    private View overlayView;

    private GestureDetector gestureDetector;
    // Thumbnails
    private ArrayList<ImageView> thumbnailViews = new ArrayList<>();
    private View startSpacer;
    private View endSpacer;
    /**
     * True from a touch move on the scroll view until touch up. Only then does selectFrameAt
     * broadcast the playhead, so scrolls made by scrollToTime with no drag in progress send
     * nothing.
     */
    private boolean isDragging;

    private static int cellWidth = 44;

    /**
     * Turns a double tap on any cell, spacer, overlay or the audio lane into a timeline double-tap
     * broadcast. The touch listeners pass the detector's return value back, and returning true
     * from onDown makes Android keep delivering the rest of the gesture, including the second tap,
     * to that view.
     */
    private class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            DebugLog.log("Double Tap.");
            LocalBroadcaster.send(context, "NotificationTimelineViewDoubleTapped");

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    public CATimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Starting spacer size in pixels. The posted runnable replaces it once the content width
        // is known.
        final int spacerSize = 100;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.camera_detail_cell, this);

        gestureDetector = new GestureDetector(context, new TimelineGestureListener());

        this.timeLabel = (TextView)findViewById(R.id.thumbLabel);
        this.thumbnailContainer = (LinearLayout)findViewById(R.id.timelineContainer);
        this.audioView = (CATimelineAudioView)findViewById(R.id.timelineAudioView);
        this.overlayView = findViewById(R.id.overlayView);

        // Start Spacer
        startSpacer = new ImageView(context);
        startSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacerSize, spacerSize));
        thumbnailContainer.addView((startSpacer));

        // One listener is shared by every child so that touches anywhere on the strip reach the
        // same gesture detector.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        startSpacer.setOnTouchListener(onTouchListener);

        // Thumbnails
        for (int i = 0; i < thumbnailCount; i++) {
            ImageView image = new ImageView(context);
            image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            // The width in pixels comes from cellWidth in dp. At 44 dp on a 3x screen each cell is
            // 132 px.
            image.getLayoutParams().width = DeviceInfo.dpToPx(cellWidth);
            image.setOnTouchListener(onTouchListener);

            thumbnailContainer.addView(image);
            this.thumbnailViews.add(image);
        }
        // The audio lane spans exactly the thumbnail row, so the same pixels-per-frame mapping
        // positions both.
        this.audioView.getLayoutParams().width = this.thumbnailViews.size() * DeviceInfo.dpToPx(cellWidth);
        this.audioView.setOnTouchListener(onTouchListener);
        this.overlayView.setOnTouchListener(onTouchListener);

        // End Spacer
        endSpacer = new View(context);
        endSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacerSize, spacerSize));
        thumbnailContainer.addView((endSpacer));
        endSpacer.setOnTouchListener(onTouchListener);

        // Scroll View
        this.scrollView = (HorizontalScrollView)findViewById(R.id.scrollView);
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pixels per frame = row width / frame count. Example: 15 cells of 132 px = 1980
                // px, and 60 frames gives 33 px. scrollX 500 then gives round(15.15) = 15. With no
                // frames factor is infinite and index is 0.
                double position = scrollView.getScrollX();
                double width = (double) thumbnailViews.get(0).getWidth() * thumbnailViews.size();
                double factor = width / frames.size();
                int index = (int)Math.round(position / factor);
                selectFrameAt(index);
            }
        });

        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Returning false below lets the HorizontalScrollView still handle the touch and
                // scroll itself, while this listener only tracks drag state.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                {
                    LocalBroadcaster.send(context, "NotificationDidStartDraggingTimeline");
                    isDragging = true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    LocalBroadcaster.send(context, "NotificationDidEndDraggingTimeline");
                    isDragging = false;
                }

                return false;
            }
        });

        // Post event to run when displayed.
        post(new Runnable() {
            @Override
            public void run() {
                //init content after rendering
                FrameLayout control = (FrameLayout)findViewById(R.id.contentView);
                // Needs the measured contentView width, so it runs posted after layout. Each
                // spacer and the overlay get half that width; height 100 matches spacerSize.
                int width = control.getWidth() / 2;
                int height = 100;

                startSpacer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                endSpacer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                overlayView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            }
        });
    }

    /**
     * Updates the time label for every index, then selects the frame only when the index is new
     * and inside frames. For example, index 48 at 12 fps shows 4 seconds. The playhead broadcast
     * carries the frame, its expanded index and the total frame count.
     */
    private void selectFrameAt(int index)
    {
        // Get the frame time as string.
        double timeInSeconds = ((double)index) / ((double)project.getFrameRate());
        String frameTimeString = AppUtils.formatDuration(timeInSeconds);
        timeLabel.setText(frameTimeString);

        // Check if we have a new frame.
        if (index == currentIndex)
        {
            return;
        }
        if (index < 0)
        {
            return;
        }
        if (index >= frames.size())
        {
            return;
        }

        currentIndex = index;
        final Frame frame = (Frame)frames.get(index);

        // Select current frame.
        project.getFrameList().setCurrentFrame(frame);

        // Notify
        if (isDragging)
        {
            // Broadcast current selected frame.
            LocalBroadcaster.sendWithData(context, "NotificationDidMovePlayhead", new Hashtable(){{
                put("FRAME", frame);
                put("EXPANDED_INDEX", index);
                put("EXPANDED_TOTAL_FRAMES", frames.size());
            }});
        }
    }

    public void release()
    {
        // Removes the observers that setProject registered against this view.
        LocalBroadcaster.removeObservers(this, getContext());
    }

    /**
     * Stores the project, rebuilds thumbnails and audio, then listens for playhead broadcasts that
     * carry TIME_IN_MS. reloadData runs first so frames is filled before a broadcast reaches
     * scrollToTime. The resulting scroll selects the frame through onScrollChanged but broadcasts
     * nothing back unless a drag is in progress.
     */
    public void setProject(Project project) {
        this.project = project;
        this.reloadData();

        LocalBroadcaster.addObserver(this, getContext(),
                "NotificationDidMovePlayhead",
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Hashtable userData = (Hashtable) intent.getSerializableExtra("USER_DATA");
                        if (userData == null) {
                            DebugLog.log("Error: No user data.");
                            return;
                        }

                        if (userData.containsKey("TIME_IN_MS"))
                        {
                            int time = ((Integer)userData.get("TIME_IN_MS")).intValue();
                            scrollToTime(time, false);
                        }
                    }
                }
        );
    }

    /**
     * Scrolls to the frame's index times pixels per frame. Example: index 10 with a 1980 px row
     * for 60 frames gives x = 330. Frames not in the expanded list are ignored.
     */
    public void scrollToFrame(Frame frame, boolean animated){
        int index = this.frames.indexOf(frame);
        if (index >= 0) {
            double x = index * ((double) this.thumbnailViews.get(0).getWidth()
                            * this.thumbnailViews.size()
                            / (this.frames.size()));
            this.scrollView.scrollTo((int) x, 0);
        }
    }

    /**
     * Converts milliseconds to pixels as row width over total duration. Example: 12 fps gives
     * 83.33 ms per frame, so 60 frames last 5000 ms. A 1980 px row then gives 0.396 px/ms, and
     * 2500 ms scrolls to 990.
     */
    public void scrollToTime(int timeInMs, boolean animated)
    {
        // convert time to index.
        double fTime = 1.0 / ((double)project.getFrameRate()) * 1000.0;
        int fWidth = this.thumbnailViews.get(0).getWidth();
        double fLength = ((double) this.frames.size()) * fTime;
        double x = (double) fWidth * this.thumbnailViews.size() / fLength * timeInMs;

        this.scrollView.scrollTo((int) x, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches on the layout itself go to the same detector as its children.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Creates the ImageProducer only on the first call, then reloads expanded frames, assigns
     * thumbnails sampled evenly across them and lays out the audio clips. It throws
     * NullPointerException when the project or its frame list is null.
     */
    public void reloadData() {
        if (this.imageProducer == null) {
            this.imageProducer = new ImageProducer(this.project);
        }
        if (this.project == null)
        {
            throw new NullPointerException("mProject is null.");
        }
        if (this.project.getFrameList() == null)
        {
            throw new NullPointerException("getFrameList is null.");
        }
        this.frames = this.project.getFrameList().getExpandedFrames();

        // Refresh thumbnails.
        double position = 0;
        // Frames per cell; each cell shows the frame at the rounded running position. With 60
        // frames over 15 cells this is 4, so the cells show frames 0, 4, 8 … 56. With 10 frames it
        // is 0.667, giving frames 0, 1, 1, 2, 3 and so on.
        double itemsPerImage = ((double)frames.size()) / ((double)this.thumbnailViews.size());

        for (ImageView imageView : thumbnailViews) {

            int index = (int)Math.round(position);
            // Guards an empty list and rounding past the end. A cell with no frame keeps its
            // previous bitmap.
            if (index >= 0 && index < frames.size()) {
                Frame item = ((Frame) frames.get(index));
                imageView.setImageBitmap(this.imageProducer.getThumbnail(item));
            }
            position = position + itemsPerImage;
        }

        // Refresh Audio.
        ArrayList<AudioClip> clips = new ArrayList<AudioClip>();
        int frameRate = project.getFrameRate();

        for (int i=0; i < this.frames.size(); i++)
        {
            Frame frame = ((Frame) frames.get(i));

            if (frame.getAudioClip() != null)
            {
                AudioClip clip = frame.getAudioClip();
                // The same clip can be attached to several frames. Only the first frame it appears
                // on sets its start.
                if (!clips.contains(clip))
                {
                    // Offset (ms) to frame start
                    int v = Math.round(1000.0f / (float)frameRate * i);
                    v = Math.max(v, 0);

                    // round
                    v = v / 100 * 100;
                    // The integer division above cuts the offset down to whole 100 ms. Frame 7 at
                    // 12 fps gives 583 ms and then 500 ms, which is stored as the clip's layer.
                    clip.setLayer(v);
                    clips.add(clip);
                }
            }
        }

        // Create segments for audio view
        double fTime = 1.0 / ((double)project.getFrameRate()) * 1000.0;
        double fLength = (double)this.frames.size() * fTime;
        double value = (double)cellWidth * this.thumbnailViews.size() / fLength;

        audioView.setSegments(clips, value);
        audioView.invalidate();
    }


}
