/*
 * Builds the seven-tab editor panel for a face layer. Each call to createTabView builds that tab's
 * editor view on first use and keeps it for later calls. Each call also loads the editor with the
 * layer's current value and connects its listener back to the matching FaceLayer setter, so edits
 * apply to the layer at once. Tabs 1 to 4 are image pickers whose item lists come from the four
 * private image-list helpers. Tabs 0 and 5 are range sliders, and tab 6 is an opacity control.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Funktion: Face Configuration.
 */
public class FaceConfiguration extends ConfigurationContent {
    /**
     * Seven pages for a FaceLayer: 0 x-rotation, 1 mouth, 2 eyes, 3 eyeglasses, 4 facial feature,
     * 5 angle, 6 opacity. faceLayer must be set before createTabView, and the icon order must stay
     * in step with the switch cases.
     */
    public FaceLayer faceLayer;
    /**
     * Each cached editor below stays null until its tab is first built, then the same instance is
     * returned by every later createTabView call for that tab.
     */
    private BackgroundSelectionView eyeSelection;
    private BackgroundSelectionView eyeglassSelection;
    private BackgroundSelectionView facialFeatureSelection;
    private BackgroundSelectionView mouthSelection;
    private OpacityConfiguration opacityConfiguration;
    private ConfigurationSliderView rotationConfiguration;
    private ConfigurationSliderView angleConfiguration;

    public FaceConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getTabCount() {
        // Must equal the number of icons in getTabIconRes and the number of cases in
        // createTabView. An index of 7 or more makes icons.get throw IndexOutOfBoundsException and
        // makes createTabView return null.
        return 7;
    }

    @Override
    public int getTabIconRes(int i) {
        // A new list is built on every call, and position i holds the icon for tab i; for example,
        // i = 3 returns the eyeglasses icon.
        List<Integer> icons= new ArrayList<>();

        icons.add(R.drawable.ic_rotate_eye);
        icons.add(R.drawable.ic_mouth);
        icons.add(R.drawable.ic_eye);
        icons.add(R.drawable.ic_eyeglasses);
        icons.add(R.drawable.ic_face_feature);
        icons.add(R.drawable.ic_rotate);
        icons.add(R.drawable.ic_opacity);
        return icons.get(i);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Face";
    }

    private List<SelectionItem> getFaceFeaturesImages()
    {
        // Produces 33 items: 23 titled Beard (numbers 1 to 23), then 9 titled Feature (24 to 32),
        // then a final None entry.
        List<SelectionItem> ret=new ArrayList<SelectionItem>();
        for (int i=1; i<24; ++i) {

            // %02d pads to two digits only, so i = 5 gives "facialfeature_05.png" and i = 24 gives
            // "facialfeature_24.png".
            String imageName = String.format(Locale.US,"facialfeature_%02d.png",i);
            SelectionItem item = new SelectionItem(imageName);
            item.setNumber(i);
            item.setImageName(imageName);
            item.setTitle(Localizer.localize("Beard"));
            ret.add(item);
        }
        for (int i=24; i<33; ++i) {
            String imageName = String.format(Locale.US,"facialfeature_%02d.png",i);
            SelectionItem item = new SelectionItem(imageName);
            item.setNumber(i);
            item.setImageName(imageName);
            item.setTitle(Localizer.localize("Feature"));
            ret.add(item);
        }
        // The closing None entry borrows eyes image 29 instead of a facialfeature image, and its
        // number is 29.
        String imageName = String.format(Locale.US,"eyes_%02d.png", 29);
        SelectionItem item = new SelectionItem(imageName);
        item.setNumber(29);
        item.setImageName(imageName);
        item.setTitle(Localizer.localize("None"));
        ret.add(item);
        return ret;
    }

    private List<SelectionItem> getEyeImages()
    {
        List<Integer> imageNumbers= new ArrayList<Integer>();
        // Ranges 1-28, 40-77, 200-217 and 300-306 give 28 + 38 + 18 + 7 = 92 numbers, and 29 is
        // appended after them, so the list has 93 items.
        for (int i=1; i<29; ++i) {
            imageNumbers.add(i);
        }
        for (int i=40; i<78; ++i) {
            imageNumbers.add(i);
        }
        for (int i=200; i<218; ++i) {
            imageNumbers.add(i);
        }
        for (int i=300; i<307; ++i) {
            imageNumbers.add(i);
        }
        // Number 29 is added after all ranges, so it appears last in the picker rather than
        // between 28 and 40, still titled Eyes here.
        imageNumbers.add(29);

        List<SelectionItem> ret=new ArrayList<SelectionItem>();
        for (int num : imageNumbers) {

            // Numbers of three digits are not truncated by %02d, so num = 300 yields
            // "eyes_300.png" and num = 7 yields "eyes_07.png".
            String imageName = String.format(Locale.US,"eyes_%02d.png",num);
            SelectionItem item = new SelectionItem(imageName);
            item.setNumber(num);
            item.setImageName(imageName);
            item.setTitle(Localizer.localize("Eyes"));
            ret.add(item);
        }
        return ret;
    }

    private List<SelectionItem> getEyeglassesImages()
    {
        List<Integer> imageNumbers= new ArrayList<Integer>();
        // 1-17 and 20-27 give 25 eyeglass items; the None entry added below makes 26.
        for (int i=1; i<18; ++i) {
            imageNumbers.add(i);
        }
        for (int i=20; i<28; ++i) {
            imageNumbers.add(i);
        }

        List<SelectionItem> ret=new ArrayList<SelectionItem>();
        for (int num : imageNumbers) {
            String imageName = String.format(Locale.US,"eyeglasses_%02d.png",num);
            SelectionItem item = new SelectionItem(imageName);
            item.setNumber(num);
            item.setImageName(imageName);
            item.setTitle(Localizer.localize("Eyeglasses"));
            ret.add(item);
        }
        // Same None entry as in the facial-feature list, built from eyes image 29.
        String imageName = String.format(Locale.US,"eyes_%02d.png", 29);
        SelectionItem item = new SelectionItem(imageName);
        item.setNumber(29);
        item.setImageName(imageName);
        item.setTitle(Localizer.localize("None"));
        ret.add(item);
        return ret;
    }

    private List<SelectionItem> getMouthImages()
    {
        List<Integer> imageNumbers= new ArrayList<Integer>();
        // List order is not numeric: 1 comes first, then 400-407, then 2-13, 50-94, 100-112,
        // 200-226 and 300-307, and 113 is appended last, giving 115 items.
        imageNumbers.add(1);
        for (int i=400; i<408; ++i) {
            imageNumbers.add(i);
        }
        for (int i=2; i<14; ++i) {
            imageNumbers.add(i);
        }
        for (int i=50; i<95; ++i) {
            imageNumbers.add(i);
        }
        for (int i=100; i<113; ++i) {
            imageNumbers.add(i);
        }
        for (int i=200; i<227; ++i) {
            imageNumbers.add(i);
        }
        for (int i=300; i<308; ++i) {
            imageNumbers.add(i);
        }
        imageNumbers.add(113);
        List<SelectionItem> ret=new ArrayList<SelectionItem>();
        for (int num : imageNumbers) {
            String imageName = String.format(Locale.US,"mouth_%02d.png",num);
            SelectionItem item = new SelectionItem(imageName);
            item.setNumber(num);
            item.setImageName(imageName);
            item.setTitle(Localizer.localize("Mouth"));
            ret.add(item);
        }
        return ret;
    }

    @Override
    public ViewGroup createTabView(int i) {
        // The base class's toggleTwo control is hidden for every tab of this panel.
        this.toggleTwo.setVisibility(View.INVISIBLE);

        switch (i) {

            case 0:
                // The slider is configured only once; its range and step must be set before
                // rebuildItems.
                if (rotationConfiguration==null) {
                    this.rotationConfiguration=new ConfigurationSliderView(this.getContext(),null);
                    // -80 to 80 in steps of 10 gives 17 positions, with 0 in the middle.
                    this.rotationConfiguration.minValue=-80;
                    this.rotationConfiguration.maxValue=80;
                    this.rotationConfiguration.step=10;
                    this.rotationConfiguration.currentValue=0;
                    this.rotationConfiguration.title=Localizer.localize("Rotate");
                    this.rotationConfiguration.live=true;
                    this.rotationConfiguration.rebuildItems();
                }
                // Runs on every call so the slider shows the layer's current x-rotation, even if
                // it changed while another tab was shown.
                rotationConfiguration.setValue(faceLayer.getXRotation(), false);
                // The listener is attached again on each call and reads the faceLayer field when
                // it fires, so it always targets whichever layer the field holds at that moment.
                this.rotationConfiguration.setSelectionViewListener((float value) ->
                        FaceConfiguration.this.faceLayer.setXRotation(value)
                );
                return this.rotationConfiguration;
            case 1:
                if (mouthSelection==null) {
                    this.mouthSelection= new BackgroundSelectionView(this.getContext(),null, getMouthImages());
                    // All four image pickers use the same item background color.
                    this.mouthSelection.setBackgroundItemColor(Color.parseColor("#f8d028"));
                }
                // Selects the item whose name matches the layer's current mouth image, then the
                // listener writes any new choice back to the layer.
                mouthSelection.setSelectBackgroundImage(faceLayer.getMouthImageName());
                this.mouthSelection.setBackgroundSelectionViewListener((String imageName) -> faceLayer.setMouthImageName(imageName));
                return mouthSelection;
            case 2:
                if (eyeSelection==null) {
                    this.eyeSelection= new BackgroundSelectionView(this.getContext(),null, getEyeImages());
                    this.eyeSelection.setBackgroundItemColor(Color.parseColor("#f8d028"));
                }
                eyeSelection.setSelectBackgroundImage(faceLayer.getEyeImageName());
                this.eyeSelection.setBackgroundSelectionViewListener((String imageName) -> faceLayer.setEyeImageName(imageName));

                return eyeSelection;
            case 3:
                if (eyeglassSelection==null) {
                    this.eyeglassSelection= new BackgroundSelectionView(this.getContext(),null, getEyeglassesImages());
                    this.eyeglassSelection.setBackgroundItemColor(Color.parseColor("#f8d028"));
                }
                eyeglassSelection.setSelectBackgroundImage(faceLayer.getEyeGlassImageName());
                this.eyeglassSelection.setBackgroundSelectionViewListener((String imageName) -> faceLayer.setEyeGlassImageName(imageName));

                return eyeglassSelection;
            case 4:
                if (facialFeatureSelection==null) {
                    this.facialFeatureSelection= new BackgroundSelectionView(this.getContext(),null, getFaceFeaturesImages());
                    this.facialFeatureSelection.setBackgroundItemColor(Color.parseColor("#f8d028"));
                }
                facialFeatureSelection.setSelectBackgroundImage(faceLayer.getFacialFeatureImageName());
                this.facialFeatureSelection.setBackgroundSelectionViewListener((String imageName) -> faceLayer.setFacialFeatureImageName(imageName));
                return facialFeatureSelection;

            case 5:
                if (this.angleConfiguration==null) {
                    this.angleConfiguration=new ConfigurationSliderView(this.getContext(),null);
                    // -180 to 180 in steps of 10 gives 37 positions.
                    this.angleConfiguration.minValue=-180;
                    this.angleConfiguration.maxValue=180;
                    this.angleConfiguration.step=10;
                    this.angleConfiguration.currentValue=0;
                    // Shares the title Rotate with tab 0; only the tab icon tells the two sliders
                    // apart.
                    this.angleConfiguration.title=Localizer.localize("Rotate");
                    this.angleConfiguration.live=true;
                    // Unlike tab 0, this listener is attached only when the slider is first
                    // created. It still reads faceLayer each time it fires.
                    this.angleConfiguration.setSelectionViewListener((float value) ->
                           FaceConfiguration.this.faceLayer.setAngle(value)
                    );

                    this.angleConfiguration.rebuildItems();
                }
                // Refreshes the slider from the layer's angle on every call.
                this.angleConfiguration.setValue(faceLayer.getAngle(), false);
                return this.angleConfiguration;
            case 6:
                if (this.opacityConfiguration==null) {
                    this.opacityConfiguration= new OpacityConfiguration(this.getContext(),null);
                }
                // The opacity view is loaded from the layer's alpha and writes changes back
                // through setAlpha.
                this.opacityConfiguration.setOpacity(faceLayer.getAlpha());
                this.opacityConfiguration.setOpacitySelectionViewListener((float value)
                        -> this.faceLayer.setAlpha(value));
                return this.opacityConfiguration;
        }
        // Reached only for indices outside 0 to 6.
        return null;
    }
}
