/*
 * Lists five video resolution choices, SD, HD, HQ, 4K and 4K+ RAW, as selection items and records
 * the user's pick. The pick reaches the project only when applyQuality is called. loadQualityItems
 * must run first: it stores the project, builds the items and preselects the project's current
 * resolution. Choosing 4K+ shows a caution alert until the user confirms it, and the confirmation
 * is kept in a preference flag.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.core.ScreenSizes.VideoResolutionType;
import app.core.Localizer;
import app.core.PreferenceStore;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.CAAlertView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationBaseView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;

public class QualitySettingsView extends ConfigurationBaseView {

    /**
     * Pending choice. It starts as the project's resolution and is written to the project only by
     * applyQuality.
     */
    VideoResolutionType selectedQuality;
    private app.project.Project project;


    public QualitySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only SD and HD return null; HQ, UHDTV and UHDTVPLUS all return the same feature key.
     */
    @Override
    protected String getItemFeature(SelectionItem selectionItem){
        if(selectionItem.getValue() == VideoResolutionType.SD){
            return null;
        } else if(selectionItem.getValue() == VideoResolutionType.HD){
            return null;
        }
        return "stopmotion_4kuhdtv";
    }

    @Override
    protected String getItemTitle(SelectionItem selectionItem){
        return selectionItem.getTitle();
    }

    @Override
    protected void notifyItemSelected(SelectionItem selectionItem){
        selectedQuality = (VideoResolutionType)selectionItem.getValue();

        // The alert shows again on each 4K+ selection until OK is tapped, because the flag is
        // stored only in the OK handler.
        if(selectedQuality == VideoResolutionType.UHDTVPLUS && PreferenceStore.getInstance().getBoolean("is4KPlusAlertShown") == false){
            CAAlertView alertView = new CAAlertView(getContext());
            alertView.setMessage(Localizer.localize("Using 4K+ will significantly increase storage space needed. Some features may not be available, when using RAW image format."));
            alertView.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypeCaution);
            alertView.setPositiveButton(Localizer.localize("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceStore.getInstance().putBoolean("is4KPlusAlertShown",true);
                }
            });
            alertView.show();
        }

    }

    public void onPause(){

    }

    /**
     * Requires loadQualityItems to have run, since both project and selectedQuality are set there.
     */
    public void applyQuality(){
        project.setResolution(selectedQuality);
    }

    public void loadQualityItems(final app.project.Project project){

        this.project = project;

        ArrayList<SelectionItem> theCameraItemList = new ArrayList<SelectionItem>();

        SelectionItem theCameraItem = null;

        theCameraItem = new SelectionItem(VideoResolutionType.SD);
        theCameraItem.setTitle(Localizer.localize("Low Quality"));
        theCameraItem.setShortTitle("SD");
        theCameraItemList.add(theCameraItem);

        theCameraItem = new SelectionItem(VideoResolutionType.HD);
        theCameraItem.setTitle(Localizer.localize("Full HD Quality"));
        theCameraItem.setShortTitle("HD");
        theCameraItemList.add(theCameraItem);

        theCameraItem = new SelectionItem(VideoResolutionType.HQ);
        theCameraItem.setTitle(Localizer.localize("Best HD Quality"));
        theCameraItem.setShortTitle("HQ");
        theCameraItemList.add(theCameraItem);

        theCameraItem = new SelectionItem(VideoResolutionType.UHDTV);
        theCameraItem.setTitle(Localizer.localize("UHDTV 4k Quality"));
        theCameraItem.setShortTitle("4K");
        theCameraItemList.add(theCameraItem);

        theCameraItem = new SelectionItem(VideoResolutionType.UHDTVPLUS);
        theCameraItem.setTitle(Localizer.localize("4K + RAW file"));
        theCameraItem.setShortTitle("4K+");
        theCameraItemList.add(theCameraItem);

        this.setSelectionItems(theCameraItemList);
        this.selectedQuality = this.project.getResolution();
        this.setSelectedIdentifier(this.selectedQuality);

        // title is a field inherited from ConfigurationBaseView.
        title = Localizer.localize("Quality");

    }




}
