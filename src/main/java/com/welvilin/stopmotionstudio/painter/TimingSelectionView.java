package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;
import app.core.SizeD;
import app.motion.CurvePreviewFactory;
import app.motion.TimingCurve.Timing;

import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A view that allows the user to choose a timing type for the motion path.
 */
public class TimingSelectionView extends SelectionView {

    /**
     * Listen for timing changes.
     */
    public interface TimingSelectionListener {
        /**
         * Called when the timing has changed.
         */
        void onTimingSelected(Timing timing);
    }

    // MARK: Local variables.

    /** Handles events. */
    private TimingSelectionListener timingListener;

    // MARK: Object life cycle.

    public TimingSelectionView(Context context, AttributeSet attrs) {
        // Call super.
        super(context, attrs);

        // Setup items.
        ArrayList selectionItems = new ArrayList();

        // Create timing previews.
        CurvePreviewFactory previewFactory = new CurvePreviewFactory();
        // All previews are rendered once, at 152×88, in the constructor, and getItemBitmap only
        // returns them.
        SizeD previewSize = new SizeD(152,88);

        // Build cells for the motion path configuration.

        // Linear
        SelectionItem linear = new SelectionItem( Timing.Linear );
        linear.setTitle( Localizer.localize("Linear") );
        linear.setPreviewImage( previewFactory.createPreview(Timing.Linear, previewSize ));
        selectionItems.add(linear);

        // Ease in
        SelectionItem easeIn = new SelectionItem( Timing.EaseIn );
        easeIn.setTitle( Localizer.localize("Ease In") );
        easeIn.setPreviewImage( previewFactory.createPreview(Timing.EaseIn, previewSize ));
        selectionItems.add(easeIn);

        // Ease out
        SelectionItem easeOut = new SelectionItem( Timing.EaseOut );
        easeOut.setTitle( Localizer.localize("Ease Out") );
        easeOut.setPreviewImage( previewFactory.createPreview(Timing.EaseOut, previewSize ));
        selectionItems.add(easeOut);

        // Ease in and out
        SelectionItem easeInAndOut = new SelectionItem( Timing.EaseInAndOut );
        easeInAndOut.setTitle( Localizer.localize("Ease In and Out") );
        easeInAndOut.setPreviewImage( previewFactory.createPreview(Timing.EaseInAndOut, previewSize ));
        selectionItems.add(easeInAndOut);

        // Ease out and in
        SelectionItem easeOutAndIn = new SelectionItem( Timing.EaseOutAndIn );
        easeOutAndIn.setTitle( Localizer.localize("Ease Out and In") );
        easeOutAndIn.setPreviewImage( previewFactory.createPreview(Timing.EaseOutAndIn, previewSize ));
        selectionItems.add(easeOutAndIn);

        // Set the items.
        this.setSelectionItems( selectionItems );

        this.title = Localizer.localizeTitle("Timing");
    }

    @Override
    protected void notifyItemSelected(SelectionItem item) {
        // Selections are dropped while no listener is set.
        if (timingListener != null) {
            timingListener.onTimingSelected((Timing) item.getIdentifier());
        }
    }

    /**
     * Set the currently selected timing.
     */
    public void setTiming(Timing timing) {
        this.setSelectedIdentifier(timing);
    }

    @Override
    public Bitmap getItemBitmap(SelectionItem item) {
        return item.getPreviewImage();
    }

    /**
     * Set the listener for events.
     */
    public void setPainterGuideCurveTimingSelectionViewListener(TimingSelectionListener timingListener) {
        this.timingListener = timingListener;
    }
}
