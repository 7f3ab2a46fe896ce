/*
 * Runs the painter in guide mode to edit the animation guides of the project held in SessionStore
 * under "CAProject". onCreate loads that project, places the editor over the preview rectangle
 * passed in the intent and hides the capture controls. layoutCanvas then reads the guides
 * document, or a bundled sample if there is none. closePainter writes it back only when its
 * content hash has changed. A missing project, a failed load or a missing rectangle ends the
 * activity with RESULT_CANCELED; a normal close returns RESULT_OK.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.FileManager;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.SessionStore;
import app.ui.dialogs.PopupContainer;
import data.PropertyMap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAAnimationGuideView;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;

public class CAAnimationGuideEditorActivity extends PainterActivity {

    private CAPreviewView previewView;
    private CAAnimationGuideView guideView;

    /**
     * Opens a popup of guide types for the current layers and dismisses it before acting on the
     * choice. Image and video guides go through their own add flows; any other type becomes a new
     * layer directly.
     */
    private void showGuideChooser(){
        final AddGuidesView chooserView = new AddGuidesView(this,null, this.getLayers());
        final PopupContainer dialog = new PopupContainer(this,null,chooserView);

        dialog.tag = "CAAnimationGuideEditorActivity 111";
        chooserView.setAddGuidesChooserViewListener(new AddGuidesView.AddGuidesChooserViewListener() {
            @Override
            public void onAddGuide(PainterLayer.LayerType type) {
                dialog.dismiss();
                switch (type)
                {
                    case GuideMediaImage:
                        addGuideImage();
                        break;
                    case GuideMediaVideo:
                        addGuideVideo();
                        break;
                    default:
                        addLayer(createLayer(type));
                }
            }

            @Override
            public void onCancel() {
                chooserView.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Rebuilds the current state into a document and compares its hash with the one loaded in
     * layoutCanvas; equal hashes skip the write. A save error is reported, but the views are still
     * released and the activity still finishes.
     */
    @Override
    protected void closePainter() {

        try {
            PropertyMap doc = buildDocument();

            if(doc.getContentHash().compareTo(document.getContentHash()) == 0){
                DebugLog.log("No changes. Omit save.");
            } else {
                mediaProvider.saveDocument(doc, "guides.dp3");
            }
        } catch (Exception ex) {
            AppUtils.showError(this,ex,"CAAnimationGuideEditorActivity", 92);
        }

        if(guideView != null){
            guideView.release();
        }

        if(previewView != null){
            previewView.release();
        }

        super.closePainter();

        Intent resultIntent = new Intent();
        this.setResult(Activity.RESULT_OK, resultIntent);

        finish();
        // Passing zero for both animations closes the activity without a transition.
        overridePendingTransition(0,0);

    }

    @Override
    protected void layoutCanvas(){
        // onCreate may already have finished the activity before this posted layout runs.
        if (isFinishing()) return;

        try {
            // A null result means no guides have been saved yet, so the bundled sample document is
            // loaded instead.
            PropertyMap doc = mediaProvider.readDocument("guides.dp3");
            if(doc == null){
                doc = FileManager.getInstance().loadDictionaryResource(R.raw.sample);
            }
            // Kept as the baseline that closePainter compares its hash against.
            this.document = doc;
            loadDocument(document,null,null);

        } catch (Exception ex) {
            AppUtils.showError(this,ex,"CAAnimationGuideEditorActivity", 77);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the mode is already in place while the base class
        // initialises.
        this.mode = PainterMode.Guide;
        super.onCreate(savedInstanceState);

        this.mediaProvider = (app.project.Project)SessionStore.getInstance().get("CAProject");
        if(this.mediaProvider == null){
            DebugLog.log("No project found.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        try
        {
            this.mediaProvider.load();
        } catch (Exception e){
            DebugLog.log("Project load error.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Alpha zero makes both backgrounds fully transparent.
        this.findViewById(R.id.view_painter_canvas_background).setBackgroundColor(Color.parseColor("#00000000"));
        this.findViewById(R.id.layout_preview_main_transparent_view).setBackgroundColor(Color.parseColor("#00000000"));

        // The rectangle sizes and offsets the transform view. For example, a rect from (40,100) to
        // (1000,640) gives a 960 by 540 view translated by 40 and 100.
        Rect rect = getIntent().getParcelableExtra("previewFrameRect");
        if(rect == null){
            DebugLog.log("No preview rect data found in intend.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        View theTransActionView = this.findViewById(R.id.view_preview_main_transform);
        theTransActionView.getLayoutParams().width = rect.width();
        theTransActionView.getLayoutParams().height = rect.height();
        theTransActionView.setTranslationX(rect.left);
        theTransActionView.setTranslationY(rect.top);

        // The preview, guide and guide image views are hidden, and the picker and capture buttons
        // are set to GONE, so they take no layout space.
        previewView = (CAPreviewView)findViewById(R.id.preview_main_canvas);
        previewView.setVisibility(View.INVISIBLE);

        guideView = (CAAnimationGuideView)findViewById(R.id.guide_guide_view);
        guideView.setVisibility(View.INVISIBLE);

        View theAnimationGuideImageView = this.findViewById(R.id.imageview_preview_guide);
        theAnimationGuideImageView.setVisibility(View.INVISIBLE);

        ImageButton theMediaPickerButton = (ImageButton)findViewById(R.id.button_preview_preview_cameraView);
        theMediaPickerButton.setVisibility(View.GONE);

        ImageButton theCapturebutton = (ImageButton)findViewById(R.id.button_preview_pickertoggle);
        theCapturebutton.setVisibility(View.GONE);

        Button theGuideSelectionBotton = (Button)findViewById(R.id.button_preview_guide_select);
        theGuideSelectionBotton.setText(Localizer.translate("Guides"));

        // The canvas close button is rewired to open the guide chooser.
        ImageButton theBcakButton = (ImageButton)this.findViewById(R.id.button_painter_canvas_close);
        theBcakButton.setOnClickListener(v -> showGuideChooser());
    }

    @Override
    protected void onDestroy() {
        if(previewView != null){
            previewView.release();
        }
        super.onDestroy();
    }
}
