/*
 * Continuous focus slider for a capture device. bindDevice sets the range from the device's min
 * and max focus, takes the step from stepForScale, builds one tick item per step and moves to the
 * current focus. Each step change is sent to the device's setFocus. bindDevice must run first,
 * since notifyStepChanged uses the stored device.
 */
package app.camera;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FocusView extends CarouselConfigView {

    private CaptureSource captureDevice;

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        return Localizer.localize("Focus");
    }

    @Override
    protected void notifyStepChanged(float newValue) {
        this.captureDevice.setFocus(this.currentValue);
    }

    @Override
    protected String formatValueLabel(float f) {
        return Localizer.localize("Focus");
    }

    @Override
    protected boolean isLive() {
        return true;
    }

    /**
     * Bind the device.
     */
    public void bindDevice(CaptureSource device) {
        this.captureDevice = device;

        float min = this.captureDevice.getMinFocus();
        float max = this.captureDevice.getMaxFocus();
        float current = this.captureDevice.getCurrentFocus();
        float st = this.stepForScale(max - min);

        this.minValue = min;
        this.maxValue = max;
        this.step =st;
        this.currentValue = current;
        this.title = Localizer.localize("Focus");

        // Number of whole steps in the range; for example, a range of 0 to 10 with a step of 0.5
        // gives 20, so 21 items.
        int top = (int)((max - min) / st);

        List<SelectionItem> items = new ArrayList<SelectionItem>();
        for (int i = 0; i <= top; i++) {
            // The identifier is truncated to int, so with fractional steps neighbours can share
            // one, for example 0.0 and 0.5 both give 0.
            SelectionItem item = new SelectionItem((int)(min + i * st));
            // The label is the tick's index, not the focus value.
            String value =  String.format(Locale.US, "%d",i);
            item.setLabel(value);
            items.add(item);
        }

        this.setSelectionItems(items);
        this.setValue(this.currentValue, false);
    }


    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
