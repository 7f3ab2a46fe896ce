/*
 * Zoom slider from 1x up to the device maximum, capped at 10x, in 0.25 steps, with optional preset
 * tabs built from getZoomFactors. Slider changes go to setZoom and select the preset tab within
 * 0.01 of the value, or clear the tab selection. Choosing a tab moves the slider to its factor.
 * bindDevice must run before setMiddleTab, which reads the device's zoom factors.
 */
package app.camera;

import app.core.NumberUtil;
import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZoomView extends CarouselConfigView {

    private CaptureSource captureDevice;
    private TabLayout tabLayout;

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        return "";
    }

    @Override
    protected void notifyStepChanged(float newValue) {
        this.captureDevice.setZoom(newValue);

        if (this.tabLayout != null) {
            for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
                TabLayout.Tab tb = this.tabLayout.getTabAt(i);
                if (tb != null && tb.getTag() != null) {
                    // Tags are the Double factors set in setMiddleTab; for example a value of 2.0
                    // selects the "2.0x" tab and stops the search.
                    if (NumberUtil.nearlyEqual(newValue, (Double)tb.getTag(), 0.01)) {
                        tb.select();
                        return;
                    }
                }
            }
            // With no matching preset, any selected tab is cleared; -1 means none is selected.
            if (this.tabLayout.getSelectedTabPosition() != -1) {
                this.tabLayout.selectTab(null, false);
            }
        }
    }

    @Override
    protected String formatValueLabel(float f) {
        return "";
    }

    @Override
    protected boolean isLive() {
        return true;
    }


    public void setMiddleTab(TabLayout theTabLayout) {

        this.tabLayout = theTabLayout;
        List<Double> factors = this.captureDevice.getZoomFactors();

        for (Double val : factors) {
            TabLayout.Tab tab = theTabLayout.newTab();
            // For example a factor of 0.5 shows as "0.5x".
            tab.setText(String.format(Locale.US, "%.1fx", val));
            tab.setTag(val);
            // Added without selecting, so adding tabs sends no zoom change.
            theTabLayout.addTab(tab, false);
        }

        theTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The Double tag matches the Double item identifiers from bindDevice; reselecting
                // a tab applies its factor again.
                setSelectedIdentifier(tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setSelectedIdentifier(tab.getTag());
            }
        });
    }

    /**
     * Bind the device.
     */
    public void bindDevice(CaptureSource device) {
        this.captureDevice = device;

        // The starting value is at least 1, the slider's minimum.
        float current = Math.max(this.captureDevice.getCurrentZoom(), 1.0f);

        // Clamps the top between 1 and 10: a device maximum of 30 gives 10, and 0.5 gives 1.
        float max = this.captureDevice.getMaxZoom() > 10 ? 10.0f : this.captureDevice.getMaxZoom();
        max = max <= 1 ? 1 : max;

        float min = 1;
        float st = 0.25f;

        this.minValue = min;
        this.maxValue = max;
        this.step =st;
        this.currentValue = current;
        this.title = "";

        // For example, a maximum of 10 gives 36, so 37 items from 1.0x to 10.0x; a maximum of 1
        // gives a single item.
        int top = (int)((max - min) / st);

        List<SelectionItem> items = new ArrayList<SelectionItem>();
        for (int i = 0; i <= top; i++) {
            // Identifiers are Doubles, matching the preset tab tags.
            SelectionItem item = new SelectionItem((double)(min + i * st));
            float v = i * st + min;
            // Only even indexes, every 0.5x, get a label such as "1.0x" or "1.5x"; the quarter
            // steps between stay blank.
            if (i%2==0) {
                String value =  String.format(Locale.US, "%.1fx", v);
                item.setLabel(value);
            } else {
                item.setLabel("");
            }
            items.add(item);
        }

        this.setSelectionItems(items);
        this.setValue(this.currentValue, false);
    }


    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
