/*
 * Lists capture modes as selectable items and keeps the chosen one in mode. populateItems builds
 * four items in display order (Photo, Timer, Timelapse, Multi) and then preselects mode, so the
 * owner must set mode before calling it. formatItemLabel supplies each item's description,
 * getItemFeature marks every mode except Photo as needing the feature pack, and onItemSelected
 * writes the tapped mode back into mode.
 */
package app.capturemode;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CaptureModeSelectionView extends SelectionView {

    /**
     * Seeded by the owner before populateItems and overwritten on each selection.
     */
    public CaptureMode mode;

    public CaptureModeSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getItemFeature(SelectionItem item) {
        // Identity comparison is sufficient because the identifiers are enum constants.
        if (item.getIdentifier() == CaptureMode.CACaptureModePhoto) {
            // photo mode always free
            return null;
        }
        return "stopmotion_featurepack";
    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        CaptureMode mode = (CaptureMode) item.getIdentifier();
        // The map is rebuilt on each call and covers all five modes, including Video, which
        // populateItems does not list.
        Map<CaptureMode, String> formatDict = new HashMap<>();
        formatDict.put(CaptureMode.CACaptureModePhoto, Localizer.localize("Single-image capture"));
        formatDict.put(CaptureMode.CACaptureModeTimelapse, Localizer.localize("Continuous image capture with interval"));
        formatDict.put(CaptureMode.CACaptureModeTimer, Localizer.localize("Capture after countdown"));
        formatDict.put(CaptureMode.CACaptureModeVideo, Localizer.localize("Record live action"));
        formatDict.put(CaptureMode.CACaptureModeMulti, Localizer.localize("Capture multiple images simultaneously"));
        return formatDict.get(mode);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // Selection only updates this field; the owning panel picks it up on onConfirm.
        mode = (CaptureMode) item.getIdentifier();
    }

    public void populateItems() {
        ArrayList<SelectionItem> items = new ArrayList<>();

        // Each identifier is the enum constant that onItemSelected casts back to a CaptureMode.
        SelectionItem itemImage = new SelectionItem(CaptureMode.CACaptureModePhoto);
        itemImage.setTitle(Localizer.localizeLabel("Photo"));
        itemImage.setIconResId(R.drawable.ic_image);
        items.add(itemImage);

        SelectionItem itemAlarm = new SelectionItem(CaptureMode.CACaptureModeTimer);
        itemAlarm.setTitle(Localizer.localizeLabel("Timer"));
        itemAlarm.setIconResId(R.drawable.ic_alarm_on);
        items.add(itemAlarm);

        SelectionItem itemTimelapse = new SelectionItem(CaptureMode.CACaptureModeTimelapse);
        itemTimelapse.setTitle(Localizer.localizeLabel("Timelapse"));
        itemTimelapse.setIconResId(R.drawable.ic_timelapse);
        items.add(itemTimelapse);

        SelectionItem itemMulti = new SelectionItem(CaptureMode.CACaptureModeMulti);
        itemMulti.setTitle(Localizer.localizeLabel("Multi"));
        itemMulti.setIconResId(R.drawable.ic_photo_library);
        items.add(itemMulti);

        setSelectionItems(items);
        // This runs after setSelectionItems so that it can match one of the new items. If mode is
        // Video or null, none of the listed items has that identifier.
        setSelectedIdentifier(mode);
    }
}
