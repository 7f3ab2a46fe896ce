/*
 * Builds a seven-tab project settings panel on top of ConfigurationContent. The constructor picks
 * one background thumbnail from the project's timeline. createTabView creates one settings view
 * per tab the first time that tab is opened, loads it from the project and caches it. onConfirm
 * and onDismiss then walk every cached view to apply or drop its pending changes. Views for tabs
 * that were never opened stay null, and both callbacks skip them.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import app.project.Frame;
import app.project.Project;
import app.core.FileManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;

public class ProjectSettingsView extends ConfigurationContent {

    /**
     * Background image for tabs 1 to 3. It is set once in the constructor and never refreshed, so
     * later timeline edits do not change it.
     */
    public Bitmap thumbnail;

    /**
     * Each tab view is created on first use in createTabView and kept for the panel's lifetime;
     * null means the tab was never opened.
     */
    private MaskSelectionView generalSettingsView;
    private FadeEffectSelectionView trackSettingsView;
    private MovieEffectSettingsView overlaySettingsView;
    private ForegroundSelectionView importSettingsView;
    private FrameRateSelectionView timingSettingsView;
    private QualitySettingsView qualitySettingsView;
    private PlaybackOptionsView extraSettingsView;
    private Project project;

    public ProjectSettingsView(Context context, AttributeSet attrs, Project project) {
        super(context, attrs);

        this.project = project;

        ImageProducer producer = new ImageProducer(this.project);
        Frame theFrame = this.project.getTimeline().getCurrentFrame();
        // Choice of thumbnail, traced: a capture frame that is the only frame uses the bundled
        // sample. With more frames the previous frame is used, then the next frame, then the
        // sample again. Any other frame type uses its own thumbnail.
        if(theFrame.getFrameType() == Frame.FrameType.FrameTypeCapture){
            // A capture frame has no image yet, so a neighbouring frame or a sample is used as background
            if(this.project.getTimeline().getFrameCount() == 1){
                thumbnail = FileManager.getInstance().loadAssetBitmap("thumb_sample.jpg",null);
            } else {
                Frame prevFrame = this.project.getTimeline().getPreviousFrame(theFrame);
                if(prevFrame != null){
                    thumbnail = producer.getThumbnail(prevFrame);
                } else {
                    Frame nextFrame = this.project.getTimeline().getNextFrame(theFrame);
                    if(nextFrame != null){
                        thumbnail = producer.getThumbnail(nextFrame);
                    } else {
                        thumbnail = FileManager.getInstance().loadAssetBitmap("thumb_sample.jpg",null);
                    }
                }
            }

        } else {
            thumbnail = producer.getThumbnail(theFrame);
        }
    }

    /**
     * Runs when the panel closes without confirming. Each opened tab gets its own close hook in
     * tab order 0 to 6, and unopened tabs are skipped.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();

        if(generalSettingsView != null){
            generalSettingsView.discardMaskNotification();
        }

        if(trackSettingsView != null){
            trackSettingsView.onHide();
        }

        if(overlaySettingsView != null){
            overlaySettingsView.notifyEffectChanged();
        }

        if(importSettingsView != null){
            importSettingsView.discardForegroundNotification();
        }

        if(timingSettingsView != null){
            timingSettingsView.onShow();
        }

        if(qualitySettingsView != null){
            qualitySettingsView.onPause();
        }

        if(extraSettingsView != null){
            extraSettingsView.reset();
        }

    }

    /**
     * Writes back the settings of every opened tab in tab order 0 to 6. A tab that was never
     * opened leaves its part of the project unchanged.
     */
    @Override
    public void onConfirm() {
        super.onConfirm();

        if(generalSettingsView != null){
            generalSettingsView.applyMask();
        }

        if(trackSettingsView != null){
            trackSettingsView.applySettings();
        }

        if(overlaySettingsView != null){
            overlaySettingsView.applyEffect();
        }

        if(importSettingsView != null){
            importSettingsView.applyForeground();
        }

        if(timingSettingsView != null){
            timingSettingsView.applyToMovie();
        }

        if(qualitySettingsView != null){
            qualitySettingsView.applyQuality();
        }

        if(extraSettingsView != null){
            extraSettingsView.savePlaybackOptions();
        }
    }

    @Override
    public int getTabCount() {
        return 7;
    }

    /**
     * Icon order must match the case order in createTabView. An index outside 0 to 6 makes
     * ArrayList.get throw IndexOutOfBoundsException, whereas createTabView returns null for it.
     */
    @Override
    public int getTabIconRes(int tabIndex) {
        ArrayList<Integer> theResList = new ArrayList<Integer>();
        theResList.add(R.drawable.ic_general);
        theResList.add(R.drawable.ic_capture);
        theResList.add(R.drawable.ic_actionplan);
        theResList.add(R.drawable.ic_crop);
        theResList.add(R.drawable.ic_timer);
        theResList.add(R.drawable.ic_hd);
        theResList.add(R.drawable.ic_share);

        return theResList.get(tabIndex);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Project";
    }

    /**
     * The shared toolbar controls are reset before every tab is built: both toggles are hidden and
     * the middle tab layout is emptied and loses its listeners, so state left by the previous tab
     * does not carry over. Tabs 1 and 3 then reattach tabLayout on every call, not only on
     * creation, and tab 3 also takes toggleTwo as its import button.
     */
    @Override
    public ViewGroup createTabView(int tabIndex) {
        toggleOne.setVisibility(View.INVISIBLE);
        toggleTwo.setVisibility(View.INVISIBLE);
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();
        switch (tabIndex){
            case 0:
                if(generalSettingsView == null){
                    generalSettingsView = new MaskSelectionView(getContext(),null);
                    generalSettingsView.loadSettings(project);
                }

                return generalSettingsView;
            case 1:
                if(trackSettingsView == null){
                    trackSettingsView = new FadeEffectSelectionView(getContext(),null);
                    trackSettingsView.setBackgroundItemImage(thumbnail);
                    trackSettingsView.loadSettings(project);
                }
                trackSettingsView.setMiddleTab(tabLayout);
                return trackSettingsView;
            case 2:
                if(overlaySettingsView == null){
                    overlaySettingsView = new MovieEffectSettingsView(getContext(),null);
                    overlaySettingsView.setBackgroundItemImage(thumbnail);
                    overlaySettingsView.loadSettings(project);
                }
                return overlaySettingsView;
            case 3:
                if(importSettingsView == null){
                    importSettingsView = new ForegroundSelectionView(getContext(),null);
                    importSettingsView.setBackgroundItemImage(thumbnail);
                    importSettingsView.loadSettings(project);
                }
                importSettingsView.setMiddleTab(tabLayout);
                importSettingsView.setImportButton(toggleTwo);
                return importSettingsView;
            case 4:
                if(timingSettingsView == null){
                    timingSettingsView = new FrameRateSelectionView(getContext(),null);
                    timingSettingsView.loadSettings(project);
                }

                return timingSettingsView;
            case 5:
                if(qualitySettingsView == null){
                    qualitySettingsView = new QualitySettingsView(getContext(),null);
                    qualitySettingsView.loadQualityItems(project);
                }
                return qualitySettingsView;
            // Unlike the other tabs, playback options are loaded without the project.
            case 6:
                if(extraSettingsView == null){
                    extraSettingsView = new PlaybackOptionsView(getContext(),null);
                    extraSettingsView.loadPlaybackOptions();
                }
                return extraSettingsView;
            default:
                return null;
        }
    }
}
