/*
 * A slider built on a carousel. rebuildItems turns the range from minValue to maxValue in steps of
 * step into SelectionItems, and the carousel's fractional offset maps back to a value as minValue
 * plus offset times step. Scroll callbacks call updateStepFromOffset, which stores currentValue
 * and reports it to the listener. Position callbacks update the title and either preselect or
 * select the item, depending on whether scrolling has stopped. setValue does the reverse mapping,
 * so minValue, maxValue and step must be set before rebuildItems or setValue.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import recycler.SpacingItemDecoration;

import app.core.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import java.util.ArrayList;
import java.util.Locale;

public class ConfigurationSliderView extends SelectionView {

    public  float           minValue;
    public  float           maxValue;
    public  float           step;
    public  float           currentValue;
    public  boolean         live                =   true;
    public  boolean         pendingUpdate       =   false;
    public  boolean         showDecimals        =   true;

    public ConfigurationSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.findViewById(R.id.valueArea).setVisibility(View.VISIBLE);
        // This copies whatever isLive reports, so a subclass override of isLive decides the mode
        // from construction onward.
        this.live       =   this.isLive();
        this.caruselView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // In non-live mode, a stopped scroll snaps with animation onto the selected item's
                // position, so the carousel rests on a whole item.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !  ConfigurationSliderView.this.isLive()) {
                    CACaruselView   carusel = (CACaruselView) recyclerView;
                    carusel.scrollToOffset(carusel.getSelectedItemPosition(), true);
                }
                // In live mode, the offset is clamped without animation into the range 0 to size
                // minus 1. For example, with 11 items, an offset of 10.4 is moved back to 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && ConfigurationSliderView.this.isLive()) {
                    CACaruselView   carusel = (CACaruselView) recyclerView;
                    if (carusel.getOffset() < 0)
                        carusel.scrollToOffset(0, false);
                    if (carusel.getOffset() > ConfigurationSliderView.this.items.size() - 1)
                        carusel.scrollToOffset(ConfigurationSliderView.this.items.size() - 1, false);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll movement reports values only when live is set or a rebuild has set
                // pendingUpdate.
                if (! ConfigurationSliderView.this.live && ! ConfigurationSliderView.this.pendingUpdate)
                    return;
                ConfigurationSliderView.this.updateStepFromOffset();
            }
        });
        this.caruselView.setCaruselViewListener(new CACaruselView.CaruselViewListener() {
            @Override
            public void onPositionChanged(int position) {
                // These guards reject positions that lie outside the current list, so items.get
                // cannot throw.
                if (position < 0)
                    return;
                if (ConfigurationSliderView.this.items == null)
                    return;
                if (ConfigurationSliderView.this.items.size() <= position)
                    return;
                SelectionItem   item    =   (SelectionItem) ConfigurationSliderView.this.items.get(position);
                String          label   =   ConfigurationSliderView.this.formatItemLabel(item);
                ConfigurationSliderView.this.titleView.setText(label);
                // While the carousel is still moving, the item is only preselected. It is
                // committed through notifyItemSelected once scrolling is idle.
                if (ConfigurationSliderView.this.caruselView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    ConfigurationSliderView.this.onItemPreselected(item);
                }
                else {
                    ConfigurationSliderView.this.notifyItemSelected(item);
                }
            }
        });
        caruselView.setContinousUpdate(true);
    }

    /**
     * Update the step value with the new offset of the slider.
     */

    private void updateStepFromOffset() {
        float   offset  =   this.caruselView.getOffset();
        DebugLog.logDebug("offset:" + offset);
        if (offset < 0)
            return;
        // Fractional offsets give values between items. For example, with min 0, max 10 and step
        // 0.5, an offset of 2.5 gives 1.25.
        float   value   =   this.minValue + (offset * this.step);
        // Values outside the range, such as those from overscrolling past the last item, are
        // dropped, and currentValue keeps its previous value.
        if (value >= this.minValue && value <= this.maxValue) {
            DebugLog.logDebugFormat("Step: %f", value);
            this.currentValue   =   value;
            this.notifyStepChanged(value);
        }
    }

    /**
     * The cell label.
     */

    @Override
    protected String formatItemLabel(SelectionItem item) {
        // Every item gets the view's title, so the title text does not follow the selection unless
        // a subclass overrides this.
        return this.title;
    }

    /**
     * Format value label.
     * @param value     The value.
     * @return  The label.
     */

    protected String formatValueLabel(float value) {
        return  this.title;
    }

    /**
     * Step size that fits the given range.
     */

    protected float stepForScale(float scale) {
        // The thresholds are strict: a scale of 1000 gives 5, 1001 gives 100, 10 gives 0.5 and 5
        // gives 0.1.
        if (scale > 5000)
            return 250;
        if (scale > 1000)
            return 100;
        if (scale > 100)
            return 5;
        if (scale > 10)
            return 1;
        if (scale > 5)
            return 0.5f;
        return 0.1f;
    }

    protected boolean isLive() { 
        return this.live;
    }

    /**
     * Get the adapter.
     */

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return  new OptionAdapter(this.getContext(), this.items);
    }

    /**
     * Get the item decoration.
     */

    @Override
    protected RecyclerView.ItemDecoration getDecorator() {
        return new SpacingItemDecoration(0,0);
    }

    protected void notifyStepChanged(float value) {
        // This reports currentValue rather than the parameter. updateStepFromOffset assigns both
        // the same number just before the call.
        if (this.selectionViewListener != null) {
            this.selectionViewListener.onValueChanged(this.currentValue);
        }
    }

    /**
     * Rebuilds the selection items from the min, max and step values.
     */

    public void rebuildItems() {
        // In live mode, a rebuild sets pendingUpdate, which switches the carousel to continuous
        // updates.
        if (this.live)
            this.pendingUpdate  =   true;
        if (this.pendingUpdate)
            this.caruselView.setContinousUpdate(true);
        ArrayList<SelectionItem> items  =   new ArrayList<>();
        if (this.step != 0) {
            // Both ends are included and the count is truncated. For example, min 0, max 10 and
            // step 0.5 give 21 items, while step 3 gives 4 items: 0, 3, 6 and 9.
            int count   =   (int) ((this.maxValue - this.minValue) / this.step) + 1;
            for (int i = 0 ; i < count ; i++) {
                // The item is created with its index, and its value and label are set from the
                // step below.
                SelectionItem   item    =   new SelectionItem((float) i);
                if (this.step < 1 && this.showDecimals) {
                    float   value   =   this.minValue + (i * this.step);
                    // Locale.US keeps a dot as the decimal mark on any device locale. For example,
                    // 1.5 shows as 1.50.
                    item.setLabel(String.format(Locale.US, "%.2f", value));
                    item.setValue(value);
                }
                else {
                    // Here the value is truncated. With step 0.5 and showDecimals off, the labels
                    // read 0, 0, 1, 1 and so on.
                    int value   =   (int) (this.minValue + (this.step * i));
                    item.setLabel(String.format(Locale.US, "%d", value));
                    item.setValue(value);
                }
                items.add(item);
            }
        }
        this.setSelectionItems(items);
        // This scrolls the new list back to the current value. For example, a value of 4 with min
        // 0 and step 0.5 lands on offset 8.
        this.setValue(this.currentValue, false);
        this.titleView.setText(this.title);
    }

    public void setValue(float value, boolean immediately) {
        this.currentValue   =   value;
        // The position is the inverse of updateStepFromOffset. For example, a value of 1.5 with
        // min 0 and step 0.5 gives an offset of 3.
        final float position    =   (this.currentValue - this.minValue) / this.step;
        // Posting defers the scroll and the label update to the carousel's message queue, so they
        // run after this call returns.
        this.caruselView.post(new Runnable() {
            @Override
            public void run() {
                caruselView.scrollToOffset(position, false);
                ConfigurationSliderView.this.titleView.setText(ConfigurationSliderView.this.formatValueLabel(value));
            }
        });
    }
}
