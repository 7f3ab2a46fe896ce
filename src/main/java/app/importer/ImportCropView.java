/*
 * Shows a card dialog that asks whether an imported image should be cropped or scaled, and reports
 * the answer through ImageCropListener as one boolean. present() first decides whether the dialog
 * is needed at all. An image whose width-to-height ratio is already near 16:9, or a saved
 * always-crop or never-crop preference, notifies the listener at once without showing anything.
 * Otherwise the dialog appears, and onAttachedToWindow wires the Done button, both previews and
 * both image buttons to set shouldCrop and notify. The options button opens a popover that stores
 * the default choice for later imports.
 */
package app.importer;

import app.core.DebugLog;
import app.core.Localizer;
import app.core.PreferenceStore;
import popover.PopoverView;
import popover.PopoverMenuItem;
import popover.PopoverMenu;
import app.ui.dialogs.CardListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.List;

public class ImportCropView extends CardListView {

    /**
     * Receives the decision: true crops to the project dimensions, false scales the whole image.
     * It can fire more than once, because each crop or scale control notifies again on every tap.
     */
    public interface ImageCropListener {

        public void onCropChosen(boolean crop);
    }

    private final Bitmap image;

    /**
     * Holds the decision passed to the listener, and is always set just before notifying.
     */
    private boolean shouldCrop = true;

    private ImageCropListener cropListener;

    /**
     * Stores the integer value of one of getCropOptions; an unset key reads as 0, which means ask
     * every time.
     */
    private final String cropPreferenceKey = "isCropImagesDuringImportAskEveryTime";

    public ImportCropView(Context context, AttributeSet attrs,
                          Bitmap image) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.import_crop_panel,
                this);

        Localizer.localizeViews((ViewGroup) findViewById(R.id.import_crop_layout));
        setTitle(Localizer.translate("Crop image"));

        this.image = image;

    }

    /**
     * The values 0, 1 and 2 are the same integers present() compares the stored preference with,
     * so changing one set means changing the other.
     */
    public static List<SelectionItem> getCropOptions() {

        List<SelectionItem> options = new ArrayList<>();

        SelectionItem i;

        i = new SelectionItem(0);
        i.setTitle("Ask every time");
        options.add(i);

        i = new SelectionItem(1);
        i.setTitle("Crop to fit project dimensions");
        options.add(i);

        i = new SelectionItem(2);
        i.setTitle("Do not crop");
        options.add(i);

        return options;
    }

    private void notifyListener() {

        if (this.cropListener != null) {
            this.cropListener.onCropChosen(this.shouldCrop);
        }
    }

    /**
     * Choosing an item only saves the preference and relabels the button; it does not notify the
     * listener, so the current import still waits for a crop or scale choice. The button stays
     * selected while the popover is open.
     */
    private void showCropOptions(final CATextButton button, View v) {

        final List<SelectionItem> options = getCropOptions();

        List<PopoverMenuItem> menuItems = new ArrayList<>();

        for (final SelectionItem i : options) {
            menuItems.add(new PopoverMenuItem(Localizer.localize(i.getTitle()), R.drawable.check_empty_cell, () -> {

                int value = (Integer) i.getValue();
                PreferenceStore.getInstance().putInt(this.cropPreferenceKey, value);
                button.setText(i.getTitle());
            }));
        }

        PopoverMenu popover = new PopoverMenu(this.getContext(), menuItems);
        popover.setContentSizeForViewInPopover(popover.getContentSizeForViewInPopover());
        popover.showFrom(getNavigationController(), PopoverView.rectOf(button), 15, true);
        button.setSelected(true);
        popover.setDelegate(new PopoverView.PopoverDelegate() {
            @Override
            public void onPopoverWillShow(PopoverView popover) {

            }

            @Override
            public void onPopoverDismissed(PopoverView popover) {
                button.setSelected(false);
            }

            @Override
            public void onPopoverWillDismiss(PopoverView popover) {

            }

            @Override
            public void onPopoverDidShow(PopoverView popover) {

            }
        });
    }

    @Override
    public void present() {
        // The ratio is computed in double so integer division does not truncate it. For 1920 by
        // 1080 it is 1.777..., inside the window, so no crop is needed; a 4:3 image at 1.333 falls
        // through to the preference.
        double ratio = (double)(image.getWidth()) / image.getHeight();
        if (ratio > 1.7 && ratio < 1.8) {
            DebugLog.logDebug("No need to crop.");
            this.shouldCrop = false;
            this.notifyListener();
        } else {

            // A value of 0, or any value other than 1 or 2, shows the dialog.
            int cropValue = PreferenceStore.getInstance().getInt(this.cropPreferenceKey, 0);
            if (cropValue == 1) {
                this.shouldCrop = true;
                this.notifyListener();
            } else if (cropValue == 2) {
                this.shouldCrop = false;
                this.notifyListener();
            } else {
                super.present();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.getNavigationController().getNavigationBar().setButtonsEnabled(true);
        this.getNavigationController().refreshNavigationBar();

        // setup the right navbar button.
        CATextButton rightBarButton = this.getNavigationController().getNavigationBar().getRightButton();
        rightBarButton.setText(Localizer.translate("Done"));
        rightBarButton.setVisibility(View.VISIBLE);
        rightBarButton.setOnClickListener((v) -> {
            this.shouldCrop = true;
            this.notifyListener();
        });

        // setup the left navbar button.
        CATextButton leftBarButton = this.getNavigationController().getNavigationBar().getLeftButton();
        leftBarButton.setVisibility(View.VISIBLE);
        leftBarButton.setText(Localizer.translate("Cancel"));
        // Cancel closes without notifying the listener, so no decision is delivered.
        leftBarButton.setOnClickListener((v) -> {
            this.close();
        });

        // Crop image previews.
        final ImageView cropPreviewImageView = (ImageView) findViewById(R.id.crop_image_view);
        cropPreviewImageView.setOnClickListener((v) -> {
            this.shouldCrop = true;
            this.notifyListener();
        });

        final ImageView scalePreviewImageView = (ImageView) findViewById(R.id.scale_image_view);
        scalePreviewImageView.setOnClickListener((v) -> {
            this.shouldCrop = false;
            this.notifyListener();
        });

        cropPreviewImageView.setImageBitmap(image);
        scalePreviewImageView.setImageBitmap(image);

        CAImageButton cropButton = (CAImageButton)findViewById(R.id.crop_button);
        cropButton.setOnClickListener((v) -> {
            this.shouldCrop = true;
            this.notifyListener();
        });

        CAImageButton scaleButton = (CAImageButton)findViewById(R.id.scale_button);
        scaleButton.setOnClickListener((v) -> {
            this.shouldCrop = false;
            this.notifyListener();
        });

        View importCropLayout = findViewById(R.id.import_crop_layout);
        // The sizing is posted so it runs after layout, when the container's size is known. Each
        // preview gets 45 percent of the smaller side and a 16:9 shape: for a 1000 pixel side, the
        // width is 450 and the height is 450*9/16 = 253 after integer division.
        importCropLayout.post(() -> {

            int bounds = Math.min(importCropLayout.getWidth(), importCropLayout.getHeight());
            int previewWidth = (int)(bounds * 0.45);
            int previewHeight = previewWidth * 9 / 16;

            cropPreviewImageView.getLayoutParams().width = previewWidth;
            cropPreviewImageView.getLayoutParams().height = previewHeight;
            cropPreviewImageView.requestLayout();

            scalePreviewImageView.getLayoutParams().width = previewWidth;
            scalePreviewImageView.getLayoutParams().height = previewHeight;
            scalePreviewImageView.requestLayout();
        });

        final CATextButton cropOptions = (CATextButton)findViewById(R.id.crop_options);
        cropOptions.setOnClickListener((v) -> {
            this.showCropOptions(cropOptions, v);
        });
    }

    /**
     * Set this before present(), which may notify synchronously when no dialog is needed.
     */
    public void setImageCropViewListener(ImageCropListener cropListener) {
        this.cropListener = cropListener;
    }
}
