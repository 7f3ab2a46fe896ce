/*
 * Carousel of ISO choices for a capture device. bindDevice lists the keys of the device's ISO map
 * in ascending order, labelled with the map's strings, and preselects the current ISO. Choosing an
 * item sends its key to setIsoIndex. bindDevice must come first, since selection uses the stored
 * device.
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

public class IsoView extends CarouselConfigView {

    private CaptureSource captureDevice;

    @Override
    protected String getItemSubtitle(SelectionItem item) {
        return Localizer.localize("ISO");
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        super.onItemSelected(item);
        // The identifier is the Integer key from the ISO map.
        this.captureDevice.setIsoIndex((Integer)item.getIdentifier());
    }

    @Override
    protected boolean isLive() {
        return false;
    }

    /**
     * Bind the device.
     */
    public void bindDevice(CaptureSource device) {
        this.captureDevice = device;

        List<SelectionItem> isoValues = new ArrayList<SelectionItem>();

        Map model = this.captureDevice.getIsoValues();

        // Sorting the keys fixes the carousel order, for example {400, 100, 200} becomes 100, 200,
        // 400.
        TreeSet<Integer> ks = new TreeSet(model.keySet());
        for (Integer cur : ks) {
            SelectionItem item = new SelectionItem(cur);
            item.setLabel((String)model.get(cur));
            isoValues.add(item);
        }
        this.setSelectionItems(isoValues);
        this.setSelectedIdentifier(this.captureDevice.getIso());
    }

    public IsoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
