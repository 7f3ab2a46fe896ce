/*
 * Carousel of exposure-compensation choices for a capture device. bindDevice builds one item per
 * key of the device's value map, in ascending key order and labelled with the map's string, then
 * preselects the device's current value. Picking an item passes its key to
 * setExposureCompensationIndex. bindDevice must run before any selection, since onItemSelected
 * uses the stored device.
 */
package app.camera;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ExposureCompensationView extends CarouselConfigView {

    private CaptureSource captureDevice;

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        return Localizer.localize("Exposure Compensation");
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        super.onItemSelected(item);

        // The identifier is the Integer map key set in bindDevice.
        this.captureDevice.setExposureCompensationIndex((Integer)item.getIdentifier());
    }

    @Override
    protected boolean isLive() {
        return  false;
    }

    public void bindDevice(CaptureSource device) {
        this.captureDevice = device;

        List<SelectionItem> ecv = new ArrayList<SelectionItem>();

        Map model = this.captureDevice.getExposureCompensationValues();

        // The TreeSet sorts keys ascending, for example {2, -2, 0} becomes -2, 0, 2; keys must be
        // Integers for the cast in onItemSelected.
        TreeSet<Integer> ks = new TreeSet(model.keySet());
        for (Integer cur : ks) {
            SelectionItem item = new SelectionItem(cur);
            item.setLabel((String)model.get(cur));
            ecv.add(item);
        }
        this.setSelectionItems(ecv);
        this.setSelectedIdentifier(this.captureDevice.getExposureCompensation());
    }

    public ExposureCompensationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
