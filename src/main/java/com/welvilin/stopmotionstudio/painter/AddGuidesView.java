/*
 * Builds a card list dialog that offers eight guide layer types as selectable items. Any type
 * already present in the given painter layers is disabled. The items are shown in a
 * GuideSelectionView inside the properties container. Tapping an item goes through
 * showSelectedItem, which stores it, shows its description and enables the navigation bar's right
 * "Add" button only when the item is enabled. onAttachedToWindow wires the Cancel and Add buttons
 * to the listener, and Add opens the store instead of adding when a non-grid guide is chosen
 * without the feature pack purchased. With no listener set, both buttons do nothing.
 */
package com.welvilin.stopmotionstudio.painter;

import app.core.Localizer;
import app.store.StoreManager;
import app.store.StoreView;
import app.ui.dialogs.CardListView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains an overview of the available guides to add to the painter.
 */
public class AddGuidesView extends CardListView {

    /**
     * Listener interface.
     */
    public interface AddGuidesChooserViewListener {
        /**
         * Called when cancel is pressed.
         */
        void onCancel();

        /**
         * Called when a guide is selected.
         */
        void onAddGuide( PainterLayer.LayerType guideType );
    }

    // MARK: Local variables.

    /** The currently selected layer type. */
    private SelectionItem selectedItem;

    /** The event listener. */
    private AddGuidesChooserViewListener listener;

    /**
     * painterLayers is an untyped List whose elements are cast to PainterLayer in hasLayerOfType,
     * so it must hold only PainterLayer instances; an empty list leaves every guide enabled.
     */
    public AddGuidesView(Context context, AttributeSet attrs, List painterLayers) {
        // Call super.
        super(context, attrs);

        // Load the main layout of the view.
        LayoutInflater.from(context).inflate(R.layout.add_guides_screen_view_layout, this);
        // Localizes the static texts of the inflated layout under content_view before the guide
        // items are built.
        Localizer.localizeViews((ViewGroup)findViewById(R.id.content_view));

        // Setup.
        setTitle( Localizer.localize("Guides") );

        // Create the guide items.
        ArrayList guideItems = new ArrayList();

        // Create grid cell.
        SelectionItem gridItem = new SelectionItem( PainterLayer.LayerType.GuideGrid );
        gridItem.setImageResource(R.drawable.ic_layer_grid) ;
        gridItem.setTitle( Localizer.localize("Grid") );
        gridItem.setDescription( Localizer.localize("Use gridlines to help align or as a composition guide.") );
        guideItems.add( gridItem );

        // Create TVSafe cell.
        SelectionItem tvItem = new SelectionItem( PainterLayer.LayerType.GuideTVSafe );
        tvItem.setImageResource(R.drawable.ic_layer_tvsafe) ;
        tvItem.setTitle( Localizer.localize("TV-Safe") );
        tvItem.setDescription( Localizer.localize("Use a broadcast-safe overlay to visualize tv-safe zones. The safe area ensures that the most important parts of the scene are in view.") );
        guideItems.add( tvItem );

        // Add drawing cell.
        SelectionItem drawingItem = new SelectionItem( PainterLayer.LayerType.Drawing );
        drawingItem.setImageResource(R.drawable.ic_layer_drawing) ;
        drawingItem.setTitle( Localizer.localize("Add Drawing") );
        drawingItem.setDescription( Localizer.localize("Draw markers to mark object position on the screen to assist in the animation.") );
        guideItems.add( drawingItem );

        // Create a motion path cell.
        SelectionItem curveItem = new SelectionItem( PainterLayer.LayerType.GuideCurve );
        curveItem.setImageResource(R.drawable.ic_layer_curve) ;
        curveItem.setTitle( Localizer.localize("Path") );
        curveItem.setDescription( Localizer.localize("Use the path editor to plan out motion paths. The path shows the movement of your object over time.") );
        guideItems.add( curveItem );

        // Create image cell.
        SelectionItem imageItem = new SelectionItem( PainterLayer.LayerType.GuideMediaImage );
        imageItem.setImageResource(R.drawable.ic_layer_image) ;
        imageItem.setTitle( Localizer.localize("Image") );
        imageItem.setDescription( Localizer.localize("Use an image as a reference for your animation.") );
        guideItems.add( imageItem );

        // Create video cell.
        SelectionItem videoItem = new SelectionItem( PainterLayer.LayerType.GuideMediaVideo );
        videoItem.setImageResource(R.drawable.ic_layer_video) ;
        videoItem.setTitle( Localizer.localize("Video") );
        videoItem.setDescription( Localizer.localize("Use a video clip as a reference for your animation. The video will move along with your animation.") );
        guideItems.add( videoItem );

        // Create camera info layer.
        SelectionItem cameraInfoItem = new SelectionItem( PainterLayer.LayerType.CameraInfo );
        cameraInfoItem.setImageResource(R.drawable.ic_layer_info) ;
        cameraInfoItem.setTitle( Localizer.localize("Information") );
        cameraInfoItem.setDescription( Localizer.localize("Use the information guide to display live camera information.") );
        guideItems.add( cameraInfoItem );

        // Create leveling layer.
        SelectionItem levelItem = new SelectionItem( PainterLayer.LayerType.GuideLevel );
        levelItem.setImageResource(R.drawable.ic_layer_align) ;
        levelItem.setTitle( Localizer.localize("Alignment") );
        levelItem.setDescription( Localizer.localize("Use the device alignment guide to keep the device aligned.") );
        guideItems.add( levelItem );

        // Disables each item whose layer type already exists in painterLayers, so each guide type
        // can be added only once; for example, if the list holds a GuideGrid layer, the Grid item
        // is disabled and selecting it leaves Add disabled.
        for (Object item : guideItems) {
            SelectionItem cItem = (SelectionItem)item;
            // The cast to LayerType holds because every item above was constructed with a
            // LayerType identifier.
            cItem.setEnabled( hasLayerOfType(painterLayers, (PainterLayer.LayerType) cItem.getIdentifier()) == false );
        }

        // Create the view.
        GuideSelectionView selectionView = new GuideSelectionView(getContext(), null);
        selectionView.setItems(guideItems);
        RelativeLayout container = findViewById(R.id.addGuidesPropertiesContainerView);
        container.addView(selectionView);
        selectionView.setItemSelectedListener(new GuideSelectionView.GuideSelectionListener() {
            @Override
            public void onItemSelected(SelectionItem item) {
                showSelectedItem(item);
            }
        });


        // Set initial item.
        selectedItem = (SelectionItem)guideItems.get(0);
    }


    /**
     * Linear scan that stops at the first layer whose type matches by enum identity; an empty list
     * returns false.
     */
    private boolean hasLayerOfType(List painterLayers, PainterLayer.LayerType layerType) {
        boolean contains = false;
        for (PainterLayer layer : (List<PainterLayer>) painterLayers) {
            if (layer.getPainterLayerType() == layerType) {
                contains = true;
                break;
            }
        }
        return contains;
    }


    /**
     * Show selected item.
     */
    private void showSelectedItem( SelectionItem selectedItem ) {
        // Reaches the navigation bar through getNavigationController, so it runs only from
        // onAttachedToWindow or from a selection tap. The label shows the item's description, not
        // its title, and the right button mirrors the item's enabled flag, so a guide that already
        // exists cannot be added.
        TextView titleView = findViewById(R.id.add_guide_detail_content_title_label);
        CATextButton rightButton = getNavigationController().getNavigationBar().getRightButton();
        this.selectedItem = selectedItem;
        titleView.setText( (String) selectedItem.getDescription() );
        rightButton.setEnabled(this.selectedItem.isEnabled());
    }

    /**
     * Reconfigures both navigation bar buttons on every attach, replacing any click listeners set
     * earlier on them.
     */
    @Override
    protected void onAttachedToWindow() {
        // Call super.
        super.onAttachedToWindow();

        // Update navigation bar.
        CATextButton backBtn = getNavigationController().getNavigationBar().getLeftButton();
        backBtn.setText( Localizer.localize("Cancel") );
        backBtn.setVisibility( View.VISIBLE );
        backBtn.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler reads the listener field at click time, so a listener set
                // after attach still receives the event.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // Setup.
        CATextButton applyBtn = getNavigationController().getNavigationBar().getRightButton();
        applyBtn.setText( Localizer.localize("Add") );
        // Starts disabled; the showSelectedItem call at the end of this method then enables it
        // only if the current item is enabled.
        applyBtn.setEnabled(false);
        applyBtn.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    // selectedItem is set in the constructor and on each tap, so this check only
                    // guards against an unset selection.
                    if (selectedItem != null) {

                        // Grid is the only guide that needs no purchase; this must agree with
                        // getItemFeature in GuideSelectionView. When the feature pack is
                        // locked the store opens and nothing is added.
                        if (selectedItem.getIdentifier() != PainterLayer.LayerType.GuideGrid) {
                            // For any non-grid guide without the purchase, the store is shown and
                            // onAddGuide is not called.
                            if (StoreManager.getInstance().isFeaturePackPurchased() == false) {

                                // Show Store view.
                                StoreView.show(getContext());
                                return;
                            }
                        }

                        // Add the selected guide.
                        listener.onAddGuide((PainterLayer.LayerType) selectedItem.getIdentifier());
                    }
                }

            }
        });

        // Show items.
        showSelectedItem( selectedItem );
    }


    /**
     * Set the event handler for the view.
     */
    public void setAddGuidesChooserViewListener(AddGuidesChooserViewListener listener) {
        // May be called before or after attach, because both button handlers look up the field
        // when clicked.
        this.listener = listener;
    }

}
