/*
 * Offers four of the eight orientations as a picker and passes the chosen one straight to a
 * CameraController. populate stores that controller and lists None, horizontal flip, vertical flip
 * and 180-degree rotation in that order. It then selects the controller's current orientation and
 * sets a fixed title.
 */
package com.welvilin.stopmotionstudio.capture;

import app.core.Localizer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.util.ArrayList;
import java.util.List;

public class OrientationSelectionView extends SelectionView {

    private CameraController orientationSource;

    public OrientationSelectionView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        CameraController.CameraOrientation orientationMode = (CameraController.CameraOrientation)item.getIdentifier();
        // orientationSource is set only in populate, so an item can be chosen only after populate
        // has run.
        orientationSource.setImageOrientation(orientationMode);
    }

    public void populate(CameraController source) {
        orientationSource = source;

        List<SelectionItem> items = new ArrayList<>();
        SelectionItem noRotation = new SelectionItem(CameraController.CameraOrientation.CAImageOrientationUp);
        noRotation.setTitle(Localizer.localize("None"));
        noRotation.setImageResource(R.drawable.orientation_none);
        items.add(noRotation);

        SelectionItem horizontalRotation = new SelectionItem(CameraController.CameraOrientation.CAImageOrientationUpMirrored);
        horizontalRotation.setTitle(Localizer.localize("Flip Horizontal"));
        horizontalRotation.setImageResource(R.drawable.orientation_leftright);
        items.add(horizontalRotation);

        SelectionItem verticalRotation = new SelectionItem(CameraController.CameraOrientation.CAImageOrientationDownMirrored);
        verticalRotation.setTitle(Localizer.localize("Flip Vertical"));
        verticalRotation.setImageResource(R.drawable.orientation_updown);
        items.add(verticalRotation);

        // CAImageOrientationDown is the orientation that flips both axes, so it stands for the
        // 180-degree rotation.
        SelectionItem rotation180 = new SelectionItem(CameraController.CameraOrientation.CAImageOrientationDown);
        rotation180.setTitle(Localizer.localize("180˚ Rotated"));
        rotation180.setImageResource(R.drawable.rotate_180);
        items.add(rotation180);

        setSelectionItems(items);

        // A controller set to Left, Right or a mirrored form of those matches none of the four
        // items.
        setSelectedIdentifier(source.getImageOrientation());
        title = Localizer.localize("Rotate");
    }
}
