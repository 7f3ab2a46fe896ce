/*
 * Shows a project's frames as a horizontal carousel of thumbnails with an "n/N" counter and keeps
 * the project's current frame in step with it. Scrolling, taps and programmatic jumps all go
 * through moveToFrame, which sets the current frame and broadcasts NotificationDidMovePlayhead. A
 * range selection is an anchor index (selectionStart) plus the current frame, and tapping a frame
 * broadcasts NotificationDidSelectFrame with that range. When the tapped frame is not current, the
 * broadcast is deferred in pendingAction until the carousel scrolls. setProject must supply the
 * frame list before any refresh can show frames.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.LocalBroadcaster;
import core.FrameSelection;
import app.core.SizeD;
import app.project.Frame;
import app.project.FrameList;
import app.project.Project;
import recycler.ItemClickListener;
import recycler.ClickableAdapter;
import recycler.SpacingItemDecoration;
import popover.PopoverView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CAFrameByFrameView extends FrameLayout {

    /**
     * Renders thumbnails for bindFrame; it is null until setProject, and until then rows get no
     * image.
     */
    private ImageProducer thumbProducer;
    private final CACaruselView carousel;
    private final FrameAdapter adapter;
    private final TextView counterLabel;

    /**
     * The project's frame list that backs the adapter. Most methods here read it without a null
     * check, so setProject has to come first.
     */
    FrameList frames;
    /**
     * The last index the carousel reported as selected; it is compared with new reports so that
     * only real changes move the playhead.
     */
    int selectedIndex = -1;
    /**
     * Anchor of a range selection, or -1 for none; the other end is always the frame list's
     * current index.
     */
    int selectionStart = -1;
    /**
     * Deferred frame-selection broadcast, set by onItemClick and run at most once on the next
     * scroll callback.
     */
    Runnable pendingAction;

    public CAFrameByFrameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ca_frame_by_frame_view, this);

        counterLabel = findViewById(R.id.frameNofNCounter);

        carousel = findViewById(R.id.recyclerView);
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(0, 0);
        CACaruselLayoutManager layoutManager = new CACaruselLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        carousel.setLayoutManager(layoutManager);
        carousel.addItemDecoration(itemDecoration);
        carousel.setContinousUpdate(true);

        adapter = new FrameAdapter(getContext());
        carousel.setAdapter(adapter);
        adapter.setItemClickListener(new ItemTouchListener());

        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the fling settles the carousel snaps to the selected item.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    CACaruselView carousel = (CACaruselView) recyclerView;
                    int position = carousel.getSelectedItemPosition();
                    carousel.scrollToOffset(position, true);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Clearing the action after it runs means a tap produces one broadcast, however
                // many scroll steps follow.
                if (pendingAction != null) pendingAction.run();
                pendingAction = null;
            }
        });

        // Called as the carousel's centred item changes. A new, in-range index becomes the current
        // frame and is broadcast. The highlight is refreshed on every report while a selection is
        // open, since the current index is the selection's moving end.
        carousel.setCaruselViewListener((currentIndex) -> {
            DebugLog.logDebugFormat("Index:%d", currentIndex);

            if (currentIndex != selectedIndex) {
                if (currentIndex >= 0 && currentIndex < frames.size()) {
                    // Move the playhead to the selected frame.
                    selectedIndex = currentIndex;
                    Frame frame = frames.get(selectedIndex);
                    if (frame != null) {
                        frames.setCurrentFrame(frame);
                        LocalBroadcaster.sendWithData(getContext(), "NotificationDidMovePlayhead", new FrameData(frame));
                        // moveToFrame also updates the counter label and sends its own playhead
                        // notification.
                        moveToFrame(currentIndex);
                    }
                }
            }

            if (selectionStart != -1) {
                DebugLog.logDebug("OnItemSelectedListener");
                updateSelectionHighlight();
            }
        });

        // Deferred to the message queue so the first refresh runs after construction; it does
        // nothing useful unless setProject has already been called.
        post(() -> {
            refreshFrames();
        });

    }

    /**
     * Rebinds every row, then repositions the carousel on the current frame once the rebind has
     * been laid out.
     */
    private void refreshFrames() {
        if (frames != null) {
            adapter.notifyDataSetChanged();
            // Posting to the carousel puts the scroll after the layout pass triggered by
            // notifyDataSetChanged, so the offset is computed on the new item set.
            carousel.post(() -> {
                scrollToFrame(frames.getCurrentFrame(), false);
                moveToFrame(carousel.getSelectedItemPosition());
            });
        }
        invalidate();
    }

    /**
     * Makes a frame index the current frame and tells listeners. Out-of-range indices are logged
     * and ignored.
     */
    private void moveToFrame(int index) {
        if (index >= frames.size() || index < 0) {
            DebugLog.logDebugFormat("WARNING: Frame number is out of bounds. [%d]", index);
            return;
        }
        // The counter is 1-based: index 2 of 10 frames reads "3/10".
        counterLabel.setText(String.format(Locale.US, "%d/%d", index + 1, frames.size()));
        Frame frame = frames.get(index);
        // The current frame is set before the null check, so a null entry still becomes current
        // but is not broadcast.
        frames.setCurrentFrame(frame);
        if (frame == null) {
            DebugLog.logDebug("No frame here!!!");
            return;
        }
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidMovePlayhead", new Hashtable<String, Object>() {{ put("FRAME", frame); }});
    }

    /**
     * Shows the highlight on visible rows between the anchor and the current index, in either
     * direction. Rows off screen are not touched here, and bindFrame hides the highlight whenever
     * a row is rebound.
     */
    private void updateSelectionHighlight() {
        int start = selectionStart;
        int end = frames.getCurrentIndex();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            int adapterIndex = carousel.getChildAdapterPosition(child);
            // With anchor 5 and current index 2, the second clause marks rows 2 to 5; with anchor
            // 2 and current 5, the first clause marks the same rows.
            if ((selectionStart != -1 && adapterIndex >= start && adapterIndex <= end) || (adapterIndex <= start && adapterIndex >= end)) {
                View highlight = child.findViewById(R.id.selectionHighlightView);
                highlight.setVisibility(VISIBLE);
            } else {
                View highlight = child.findViewById(R.id.selectionHighlightView);
                highlight.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Converts the anchor and current index into a start and length. Returns null when the list
     * has no current frame.
     */
    @Nullable
    public FrameSelection getSelection() {
        int start = selectionStart;
        int end = frames.getCurrentIndex();

        if (end < 0) {
            DebugLog.logDebug("Something went wrong we do not have a playhead!");
            return null;
        }

        int len;

        // Examples: no anchor and current 4 gives (4, 1); anchor 7 and current 3 gives (3, 5),
        // covering 3..7; anchor 2 and current 6 gives (2, 5).
        if (start == -1) {
            start = end;
            len = 1;
        } else if (start > end) {
            len = start + 1 - end;
            start = end;
        } else {
            len = end + 1 - start;
        }

        return new FrameSelection(start, len);
    }

    /**
     * Adapter over the outer view's frame list; one gesture detector shared by all rows turns
     * touches into click and double-tap callbacks.
     */
    public class FrameAdapter extends RecyclerView.Adapter  implements ClickableAdapter {
        private final LayoutInflater inflater;
        private final TouchGestureDetector touchDetector;
        private ItemClickListener clickListener;

        public class FrameViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
            ImageView thumbnail;
            TextView countLabel;
            View audioIndicator;
            View selectionHighlight;
            ImageView overflowIcon;

            FrameViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.thumbnailView);
                countLabel = view.findViewById(R.id.thumbCountLabel);
                overflowIcon = view.findViewById(R.id.thumbOverflowIcon);
                audioIndicator = view.findViewById(R.id.audioIndicatorView);
                selectionHighlight = view.findViewById(R.id.selectionHighlightView);
                view.setOnTouchListener(this);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAdapterPosition is passed on each touch, so the position still holds after
                // items have been inserted or removed.
                return touchDetector.handleTouch(event, v, getAdapterPosition());
            }
        }

        @NonNull
        @Override
        public FrameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.ca_animation_frame, parent, false);
            return new FrameViewHolder(view);
        }

        @Override
        public void setItemClickListener(ItemClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public int getItemCount() {
            // An empty carousel until a frame list is set.
            return (frames != null)?frames.size():0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FrameViewHolder frameViewHolder = (FrameViewHolder) holder;
            bindFrame(frameViewHolder, position);
        }

        private final class GestureListener extends  GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event lets the detector keep getting the rest of the gesture,
                // which tap and double-tap detection need.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DebugLog.logDebug("Double Tap on Frame.");
                if (clickListener != null) {
                    clickListener.onItemDoubleTap(touchDetector.touchedView, touchDetector.touchedPosition);
                }
                return super.onDoubleTap(event);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                DebugLog.logDebug("Single Tap on Frame.");
                if (clickListener != null) {
                    clickListener.onItemClick(touchDetector.touchedView, touchDetector.touchedPosition);
                }
                return super.onSingleTapConfirmed(event);
            }
        }

        public FrameAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.touchDetector = new TouchGestureDetector(getContext(), new GestureListener());
        }

        /**
         * Fills a row from the frame at the given index. Indices past the end and placeholder
         * frames return early and leave the row's views as they were.
         */
        public void bindFrame(FrameViewHolder frameViewHolder, int frameIndex) {
            if (frameIndex >= frames.size()) return;
            Frame frame = frames.get(frameIndex);
            if (frame.getType() == Frame.FrameType.FrameTypePlaceholder) return;

            if (thumbProducer != null) {
                Bitmap frameImage = thumbProducer.getImage(frame, ImageProducer.ImageProducerType.ImageProducerTypeThumb, new SizeD(frameViewHolder.thumbnail.getWidth(), frameViewHolder.thumbnail.getHeight()));
                frameViewHolder.thumbnail.setImageBitmap(frameImage);
            }

            // Repeat counts 2 to 99 show as a number, counts above 99 show the overflow icon
            // instead, and 1 or less shows neither.
            if (frame.getRepeatCount() > 1) {
                if (frame.getRepeatCount() > 99) {
                    frameViewHolder.overflowIcon.setVisibility(VISIBLE);
                    frameViewHolder.countLabel.setVisibility(INVISIBLE);
                } else {
                    frameViewHolder.countLabel.setText(String.format(Locale.US, "%d", frame.getRepeatCount()));
                    frameViewHolder.countLabel.setVisibility(VISIBLE);
                    frameViewHolder.overflowIcon.setVisibility(INVISIBLE);
                }
            } else {
                frameViewHolder.overflowIcon.setVisibility(INVISIBLE);
                frameViewHolder.countLabel.setVisibility(INVISIBLE);
            }

            // Show audio bar if any audio clip is attached.
            frameViewHolder.audioIndicator.setVisibility((frame.getAudioClip() != null)?VISIBLE:INVISIBLE);

            // Hide selection highlight.
            frameViewHolder.selectionHighlight.setVisibility(INVISIBLE);
        }

        /**
         * Records which row a touch came from before feeding the event, because the listener's
         * callbacks carry no view. Single-tap confirmation arrives after a delay, so the values
         * are those of the most recent touch.
         */
        private class TouchGestureDetector extends GestureDetector {
            View touchedView;
            int touchedPosition;
            TouchGestureDetector(Context context, OnGestureListener listener) {
                super(context, listener);
            }
            public boolean handleTouch(MotionEvent event, View view, int position) {
                this.touchedView = view;
                this.touchedPosition = position;
                return super.onTouchEvent(event);
            }
        }
    }

    /**
     * Handles taps forwarded by the adapter's gesture listener.
     */
    private class ItemTouchListener implements ItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
            DebugLog.logDebug("Click on item " + position);
            // Guards against the -1 position a row can report while it is being removed.
            if (position < 0 || position >= frames.size()) return;
            Frame frame = frames.get(position);
            Rect menuSrc = PopoverView.getViewRect(findViewById(R.id.menuItem));
            // The popover anchor is a 10-pixel-high strip along the top of the menu item's rect.
            Rect viewRect = new Rect(menuSrc.left, menuSrc.top, menuSrc.right, menuSrc.top + 10);
            FrameSelection effectiveSelection = getSelection();

            // Tapping inside the current range keeps it; tapping outside clears the anchor and
            // selects just the tapped frame.
            if (effectiveSelection == null || effectiveSelection.contains(position) == false) {
                resetSelection();
                effectiveSelection = new FrameSelection(position, 1);
            }

            // A lambda may only capture an effectively final variable, and effectiveSelection is
            // reassigned above, so a final copy is made for pendingAction.
            FrameSelection finalSelection = new FrameSelection(effectiveSelection.getStart(), effectiveSelection.getLength());

            pendingAction = () -> LocalBroadcaster.sendWithData(getContext(), "NotificationDidSelectFrame", new FrameSelectionData(frame, viewRect, finalSelection));

            // If the tapped frame is already current, nothing will scroll, so the selection is
            // broadcast now; otherwise it waits for onScrolled after scrollToFrame.
            if (position == frames.getCurrentIndex()) {
                pendingAction.run();
                pendingAction = null;
            } else {
                scrollToFrame(frame, true);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }

        @Override
        public void onItemDoubleTap(View view, int position) {
            DebugLog.logDebug("Double Tap.");
            LocalBroadcaster.send(getContext(), "NotificationFrameByFrameViewDoubleTapped");
        }

        /**
         * Event payload for a frame tap under the keys FRAME, VIEWRECT and SELECTION.
         */
        class FrameSelectionData extends Hashtable {
            final Frame frame;
            final Rect viewRect;
            final FrameSelection selection;

            FrameSelectionData(Frame frame, Rect viewRect, FrameSelection selection) {
                this.frame = frame;
                this.viewRect = viewRect;
                this.selection = selection;
                put("FRAME", frame);
                put("VIEWRECT", viewRect);
                put("SELECTION", selection);
            }
        }
    }

    public int getThumbHeight() {
        // Both thumbnail sides are 90 dp, converted to pixels for the current display.
        return DeviceInfo.dpToPx(90);
    }

    public int getThumbWitdth() {
        return DeviceInfo.dpToPx(90);
    }

    public void endSelection() {
        // Same effect as resetSelection: it drops the anchor and repaints the visible highlights.
        selectionStart = -1;
        updateSelectionHighlight();
    }

    public void resetSelection() {
        selectionStart = -1;
        updateSelectionHighlight();
    }

    /**
     * Anchors a selection at the given frame; a frame not in the list gives -1, which means no
     * selection.
     */
    public void beginSelection(Frame frame) {
        selectionStart = frames.indexOf(frame);
        updateSelectionHighlight();
    }

    /**
     * Updates the carousel after frames were added. Indices are taken to be ascending and paired
     * with the moved frames.
     */
    public void insertFrames(List<Frame> movedFrames, List<Integer> indexes) {
        if (movedFrames.size() != indexes.size()) {
            DebugLog.logDebug("Something went wrong. Frames indexes are not equal.");
            return;
        }
        if (movedFrames.size() == 0) {
            DebugLog.logDebug("Something went wrong. No frames.");
            return;
        }
        int firstPosition = indexes.get(0);
        int end = indexes.get((indexes.size() - 1));
        int len = end - firstPosition;
        // Contiguous ascending indices such as [4, 5, 6] give 6 - 4 == 3 - 1, so 3 rows are
        // inserted at 4 and the view scrolls to the last moved frame; [4, 6] fails the test and
        // triggers a full reload.
        if (len == (indexes.size() - 1)) {
            adapter.notifyItemRangeInserted(firstPosition, indexes.size());
            Frame frame = movedFrames.get(movedFrames.size() - 1);
            scrollToFrame(frame, false);
        } else {
            reloadData();
        }
    }

    /**
     * Builds the thumbnail renderer and binds the frame list; it does not refresh the carousel by
     * itself.
     */
    public void setProject(Project project) {
        thumbProducer = new ImageProducer(project);
        frames = project.getFrameList();
    }

    /**
     * Same contiguity test as insertFrames; afterwards the carousel returns to the current
     * frame.
     */
    public void removeFrames(List<Integer> indexes) {
        if (indexes.size() == 0) {
            DebugLog.logDebug("Something went wrong. No frames.");
            return;
        }
        int firstPosition = indexes.get(0);
        int end = indexes.get((indexes.size() - 1));
        int len = end - firstPosition;
        if (len == (indexes.size() - 1)) {
            // [3, 4] removes 2 rows at 3, while [3, 5] falls back to a full reload.
            adapter.notifyItemRangeRemoved(firstPosition, indexes.size());
            scrollToFrame(frames.getCurrentFrame(), false);
        } else {
            reloadData();
        }
    }

    /**
     * Moves the carousel to a frame and makes it current. A missing frame list or a frame not in
     * it does nothing. The animated flag does not change the jump.
     */
    public void scrollToFrame(@Nullable Frame frame, boolean animated) {

        if (frames == null) return;

        int index = frames.indexOf(frame);
        if (index == -1) {
            return;
        }

        // Posting puts the jump after any pending adapter change and layout; moveToFrame then
        // updates the counter and broadcasts the playhead.
        carousel.post(() -> {
            carousel.jumpToOffset(index);
            moveToFrame(index);
        });
    }

    public void reloadData() {
        refreshFrames();
    }

    public void reloadFrame(Frame frame) {
        int position = frames.indexOf(frame);
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
    }

    public void reloadFrames(List<Frame> changedFrames) {
        // More than 10 changed frames rebuild the whole list; 10 or fewer rebind one row each, and
        // frames not in the list are skipped.
        if (changedFrames.size() > 10) {
            reloadData();
        } else {
            for (Frame changedFrame : changedFrames) {
                reloadFrame(changedFrame);
            }
        }
    }

    /**
     * Playhead payload whose FRAME key is the one the guide view's playhead receiver looks up.
     */
    class FrameData extends Hashtable {
        final Frame frame;
        FrameData(Frame frame) {
            this.frame = frame;
            put("FRAME", frame);
        }
    }
}
