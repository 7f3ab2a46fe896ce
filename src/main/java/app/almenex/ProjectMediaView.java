/*
 * Presents a project's media folder as a grid of thumbnails inside a card view, and lets the user
 * import, preview, pick or delete files. Attaching to the window sets up the Done and Add
 * navigation buttons. It then builds the grid, registers a broadcast observer for picker results
 * and scans the project media; detaching removes that observer. An import broadcast carries URIs,
 * and the first one is copied into the project before the list is rescanned. Grid cells load
 * images through Glide, audio through a waveform renderer on a worker thread, and videos through a
 * frame retriever that caches a JPEG beside the video.
 */
package app.almenex;

import app.core.AppUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.SizeD;

import app.store.StoreManager;
import app.store.StoreView;

import com.welvilin.stopmotionstudio.ui.CAAlertView;
import app.ui.dialogs.MediaPickerActivity;

import audio.AudioClip;
import audio.AudioFileHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.bumptech.glide.request.RequestOptions;

import popover.PopoverMenuItem;
import popover.PopoverMenu;

import app.ui.dialogs.CardListView;
import app.ui.dialogs.PopupContainer;

import popover.PopoverView;

import app.io.ResourceUtils;
import app.io.UriSource;

import waveform.WaveformRenderer;

import app.project.Frame;
import app.project.Project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducer;
import com.welvilin.stopmotionstudio.ui.CANoMediaFoundView;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.CAVideoPlaybackView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * ProjectMediaView is the view for managing the media files of a project.
 *
 * <p>It extends {@link CardListView}; the title is set to "Project Media" in
 * the constructor. {@link #onAttachedToWindow()} configures the navigation bar:</p>
 * <ul>
 *   <li>Left button: "Done"</li>
 *   <li>Right button: "Add" (opens a popover to import from files or photos)</li>
 * </ul>
 *
 * <p>The media files are shown in a {@link MediaItemGrid}; a {@link CANoMediaFoundView}
 * is shown when the project has no media. Selecting a file shows a preview
 * with a popover to delete it.</p>
 *
 * @see MediaItemGrid
 * @see CANoMediaFoundView
 */
public class ProjectMediaView extends CardListView {

    /**
     * Set once in the constructor. Every scan, import, delete and usage check works on this same
     * project.
     */
    private final Project project;
    /**
     * Created only in setupContent, so it is null until the view has been attached. deleteFile and
     * reloadList both dereference it and must not run before then.
     */
    private MediaItemGrid mediaGrid;
    /**
     * Optional. The selection path and the Done button both check it for null, so events are
     * dropped when no listener is set.
     */
    private ProjectMediaListener listener;

    /**
     * Constructor.
     *
     * @param context   the Android context
     * @param attrs     attribute set
     * @param project   the project whose media to manage
     */
    public ProjectMediaView(Context context, AttributeSet attrs,
                             Project project) {
        // The constructor only inflates and stores state. The grid, the observer and the
        // navigation buttons are not set up until onAttachedToWindow.
        super(context, attrs);

        // The layout is inflated into this view itself; setupContent and the preview code look up
        // their views from it.
        LayoutInflater.from(context).inflate(
                R.layout.almenex_edit, this);

        this.setTitle(Localizer.localize("Project Media"));
        // Assigned after the title, but nothing in the constructor reads it, so the order has no
        // effect here.
        this.project = project;
    }

    /**
     * Delete one media file from the project.
     *
     * @param item the selection item representing the media file to delete
     */
    private void deleteFile (SelectionItem item) {

        // Reached only from the confirmation dialog's positive button, so the usage check in
        // confirmDelete has already passed.
        DebugLog.logDebug("Delete file.");

        // Only the bare file name is passed, so the project resolves it inside its own media
        // folder.
        String fileName = new File((String)item.getValue()).getName();
        // The project's file is removed first. The grid is not rescanned; only this one item is
        // taken out of it.
        project.deleteMediaFile(fileName);

        // Remove it from the grid.
        this.mediaGrid.removeItem(item);
    }

    /**
     * Confirm delete of the file by showing a modal view to confirm.
     *
     * @param item the selection item representing the media file to confirm delete
     */
    private void confirmDelete (final SelectionItem item) {
        // Deletion is refused if any frame's audio clip refers to this file, compared by name
        // ignoring case. The check runs before the dialog, so a blocked delete never asks for
        // confirmation.
        String fileName = FileManager.getFileName((String)item.getValue());

        // If it's used in this project, it can't be deleted
        Iterator<Frame> iterator = project.getFrames().iterator();
        // A linear pass over every frame. The first match shows the alert and returns, so only one
        // warning appears however many frames use the file.
        while(iterator.hasNext()) {
            Frame frame = iterator.next();
            AudioClip clip = frame.getAudioClip();
            // Frames with no audio clip return null and are skipped. Only audio clips take part in
            // this check.
            if (clip != null) {
                String clipFileName = clip.getFileName();
                // A result of 0 means the names match ignoring case. For example, a clip file name
                // "Song.M4A" blocks deleting a media file whose name is "song.m4a".
                if (clipFileName.compareToIgnoreCase(fileName) == 0) {
                    AppUtils.showRegularAlert(this.getContext(),
                            Localizer.localize("The file is being used in the project. Remove the media from the project first."));
                    return;
                }
            }
        }

        String deleteTitle = Localizer.localizeString("Delete from Project Media Library?");
        String deleteMsg = Localizer.localizeString("If you delete the selected file, it will be removed from your media library.");

        CAAlertView av = new CAAlertView(this.getContext());
        av.setMessage(deleteMsg);
        av.setTitle(deleteTitle);
        av.setType(CAAlertView.AlertViewType.CAAlertViewTypDelete);
        // The file is deleted only from the positive button; Cancel just closes the dialog.
        av.setPositiveButton(Localizer.localizeString("Delete"),
                (dialog, which) -> {
                    deleteFile(item);
                });
        // The empty handler means Cancel changes neither the project nor the grid.
        av.setNegativeButton(Localizer.localizeString("Cancel"),
                (dialog, which) -> {
                });
        av.show();
    }

    /**
     * Show the file picker.
     */
    private void launchFilePicker() {
        // Both pickers require the feature pack. Without it the store is shown and no picker
        // opens.
        if (StoreManager.getInstance().isFeaturePackPurchased() == false) {
            StoreView.show(this.getContext());
            return;
        }

        // The launcher is taken from the hosting activity. If the context is not a
        // MediaPickerActivity or it has no launcher, the tap does nothing. The picked file is not
        // handled here; importing happens when the "NotificationFileImportPickerResult" broadcast
        // handled in setupContent arrives.
        ActivityResultLauncher picker = null;
        if (this.getContext() instanceof MediaPickerActivity) {
            picker = ((MediaPickerActivity)this.getContext()).getMultiPickerLauncher();
        }
        if (picker == null) {
            return;
        }

        Intent intent;

        // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is offered. Unsupported formats are rejected later in importFile, when no media
        // file name can be created for the MIME type.
        intent.setType("*/*");
        // Single selection only; the import handler uses just the first URI anyway.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // The chooser wraps the intent under the localized "Import" title, so the user picks which
        // app supplies the file.
        picker.launch(Intent.createChooser(intent, Localizer.localizeString("Import")));
    }

    /**
     * Show the Android photo picker.
     */
    private void launchPhotoPicker() {
        // Same feature-pack gate as the file picker. Without the pack the store view is shown
        // instead of any picker.
        if (StoreManager.getInstance().isFeaturePackPurchased() == false) {
            StoreView.show(this.getContext());
            return;
        }
        ActivityResultLauncher picker = null;
        if (this.getContext() instanceof MediaPickerActivity) {
            // Uses the single-item launcher. As with the file picker, a context that is not a
            // MediaPickerActivity or has no launcher makes the tap a no-op.
            picker = ((MediaPickerActivity)this.getContext()).getSinglePickerLauncher();
        }
        if (picker == null) {
            return;
        }

        // Limited to images and videos, so audio can only come in through the file picker.
        picker.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                        .build());
    }

    /**
     * Return the expected thumbnail path for a media file.
     *
     * @param mediaPath the path to the media file
     * @return the thumbnail file path
     */
    static public String thumbnailPathFor(String mediaPath) {
        // The thumbnail sits in the same folder as the media file, named "thumb-" plus the base
        // name plus ".jpg". scanProjectMedia hides that prefix, so thumbnails never appear as
        // media.
        String file = FileManager.getBaseName(mediaPath);
        String thumbFile = String.format(Locale.US, "thumb-%s.jpg", file);
        File pathFile = new File(mediaPath);
        // If the media path has no parent folder, getParent returns null. File then treats the
        // thumbnail name as a path on its own, relative to the working directory.
        File thumbPath = new File(pathFile.getParent(), thumbFile);
        // A pure string computation. Nothing checks whether the thumbnail or the media file
        // exists.
        return thumbPath.getPath();
    }

    /**
     * Hide the preview.
     */
    private void hidePreview() {
        // The content is cleared because showPreview only adds views; without this, the next
        // preview would stack on the old one.
        findViewById(R.id.media_preview_container).setVisibility(View.GONE);

        // Both IDs come from the layout inflated in the constructor. This runs from the preview
        // popover's dismiss callback.
        ViewGroup container = (ViewGroup)findViewById(R.id.media_preview_content);
        container.removeAllViews();
    }

    /**
     * Import the selected file into the project.
     *
     * @param uri the URI of the file to import
     */
    private void importFile(Uri uri) {

        // Every failure, including the two checks thrown below, ends in a single error alert. The
        // list is reloaded only after a successful import.
        try {
            // The MIME check comes before the source check. An unsupported format is therefore
            // reported as such even when the file also cannot be accessed.
            UriSource source = UriSource.fromUri(getContext(), uri);
            String mimeType = FileManager.getMimeType(getContext(), uri);

            // Only a null result counts as an unsupported format. Any non-null name is used as the
            // new file's base name.
            String newFileName = FileManager.createMediaFileName(mimeType);

            if (newFileName == null) {
                throw new Exception("Unknown file format.");
            }

            if (source == null || source.getPath() == null) {
                throw new Exception("Can't access file.");
            }

            // The extension comes from the source file's path, not from the MIME type.
            String ext = FileManager.getExtension(source.getPath());
            // The name is built by plain formatting. With newFileName "abc" and ext "mp4", the
            // target name is "abc.mp4".
            String targetName = String.format("%s.%s", newFileName, ext);

            // Copy the file into the project.
            project.importMediaFile(this.getContext(), uri, targetName);
            // The whole folder is rescanned instead of one item being added, so the grid and the
            // empty-state view are updated together.
            this.reloadList();
        }
        catch(Exception e) {
            // The messages of the two exceptions thrown above reach the user through this single
            // call, together with any exception from the copy.
            AppUtils.showError(this.getContext() , e, "AlmeNexLibrary", 319);
        }
    }

    // ======================================================================
    // Add-media popover
    // ======================================================================

    /**
     * Show popover menu when clicking the Add button:
     * - "Insert from Files" → opens the file picker
     * - "Photos or Videos" → opens the photo picker
     *
     * @param button the Add button
     * @param view   the view
     */
    private void showAddMenu(final CATextButton button, View view) {

        // The item order is the menu order: files first, then photos or videos. Each action only
        // calls its launcher, and each launcher repeats the feature-pack check on its own.
        List menuItems = new ArrayList();
        menuItems.add(new PopoverMenuItem(Localizer.localizeString("Insert from Files"), R.drawable.file_icon_folder, () -> {
            launchFilePicker();
        }));
        menuItems.add(new PopoverMenuItem(Localizer.localizeString("Photos or Videos"), R.drawable.fx_global, () -> {
            launchPhotoPicker();
        }));

        final PopupContainer current = navigationController;
        PopoverMenu popover = new PopoverMenu(this.getContext(), menuItems);
        popover.setContentSizeForViewInPopover(popover.getContentSizeForViewInPopover());
        // The menu is anchored to the Add button's on-screen rectangle inside the navigation
        // controller.
        popover.present(current, PopoverView.rectForView(button),
                15, true);
        // The button stays highlighted while the menu is open; ProjectMediaViewDelegate clears it
        // when the popover is dismissed.
        button.setSelected(true);

        // The delegate is attached after present and keeps both this view and the highlighted
        // button.
        popover.setDelegate(new ProjectMediaViewDelegate(this, button));
    }

    // ======================================================================
    // List reload
    // ======================================================================

    /**
     * Reload the list of media files.
     */
    private void reloadList() {
        // reset is called before every scan, so each reload starts from the same empty-state view
        // state whichever branch follows.
        final CANoMediaFoundView noFile = (CANoMediaFoundView)findViewById(R.id.no_file_found_view);
        noFile.reset();

        // Type of media to load project
        final String[] types = new String[]{"image", "audio", "video"};
        // A new scanner is made on each reload, and no scan result is kept between calls.
        MediaFileScanner scanner = new MediaFileScanner();
        // All three categories are requested with no extension filter; the scanner leaves out
        // internal project files.
        List fileList = scanner.scanProjectMedia(this.project, types, null);

        // Init media content of project.
        if (fileList.isEmpty()) {
            // On an empty result only the empty-state view changes. setSelectionItems is called
            // only in the non-empty branch.
            noFile.show(R.drawable.import_0, "Project Media is empty.", "Project media files will appear here.");
        }
        else {
            noFile.hide();
            this.mediaGrid.setSelectionItems(fileList);
        }
    }

    /**
     * Setup the content of the screen.
     */
    private void setupContent() {
        // Called from onAttachedToWindow. The import observer registered here is removed in
        // onDetachedFromWindow and in finalize.
        ViewGroup container = (ViewGroup)findViewById(R.id.media_content_view);
        // mediaGrid is assigned before any listener or scan uses it, which reloadList and
        // deleteFile rely on.
        this.mediaGrid = new MediaItemGrid(this.getContext(), null);
        container.addView(this.mediaGrid);
        // There are two separate paths. A selection change dismisses this view and reports the
        // file path, while a tap opens the preview with its delete popover.
        this.mediaGrid.setSelectionItemChangeListener((item) -> {
            // dismiss runs before the listener, so the listener is notified while this view is
            // already closing.
            ProjectMediaView.this.dismiss();
            if (ProjectMediaView.this.listener != null) {
                ProjectMediaView.this.listener.onMediaSelected((String)item.getValue());
            }
        });
        // The grid fires this listener from its long-press handler, so a long press is what opens
        // the preview.
        this.mediaGrid.setItemSelectionListener((item) -> {
            showPreview(item);
        });
        this.mediaGrid.refresh();

        // Listen for files picked for import
        app.core.LocalBroadcaster.addObserver(this, this.getContext(),
                "NotificationFileImportPickerResult", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first URI in the "URIS" list is imported. A missing info table or an
                // empty list does nothing.
                Hashtable info = (Hashtable)intent.getSerializableExtra("USER_DATA");
                if (info != null) {
                    List list = (List)info.get("URIS");
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    // Only index 0 is used. This matches both pickers, which each deliver one
                    // item.
                    Uri uri = (Uri)list.get(0);
                    importFile(uri);
                }
            }
        });

        // The first scan runs last, after the grid and the import observer are in place.
        reloadList();
    }

    /**
     * Show Preview (and popover control).
     *
     * @param item the selection item representing the media file to preview
     */
    private void showPreview(SelectionItem item) {
        // Show image
        ((ViewGroup)findViewById(R.id.media_preview_container)).setVisibility(View.VISIBLE);
        // The content layout is a RelativeLayout. Views added without rules stack at its top-left,
        // which is why the speaker icon can sit over the player.
        RelativeLayout containerLayout = (RelativeLayout)findViewById(R.id.media_preview_content);

        // The MIME type is non-null here because the scanner skips files without one. Each branch
        // only adds views; hidePreview empties the container again.
        String mimeType = item.getMimeType();
        // The three prefixes are tested independently. A MIME type that starts with none of them
        // adds no view, but the delete popover below still appears.
        if (mimeType.startsWith("image")) {
            // Same Glide setup as image cells in the grid: default options with a cross-fade.
            ImageView imageView = new ImageView(getContext(), null);
            containerLayout.addView(imageView);
            imageView.setBackgroundColor(Color.BLACK);

            RequestOptions t = new RequestOptions();
            Glide.with(getContext())
                    .load(((String)item.getValue()))
                    .apply((t))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }
        if (mimeType.startsWith("video")) {
            CAVideoPlaybackView videoView = new CAVideoPlaybackView(getContext(), null);
            containerLayout.addView(videoView);
            videoView.loadFile((String)item.getValue());
            // Video previews play muted and loop. Audio below plays once with sound, and the
            // speaker icon is added after the player so it draws on top.
            videoView.setMuted(true);
            videoView.setLooping(true);
            videoView.setAutostart(true);
        }
        if (mimeType.startsWith("audio")) {
            CAVideoPlaybackView videoView = new CAVideoPlaybackView(getContext(), null);
            containerLayout.addView(videoView);
            videoView.loadFile((String)item.getValue());
            videoView.setMuted(false);
            videoView.setLooping(false);
            videoView.setAutostart(true);

            // Add speaker icon on top of it
            ImageView imageView = new ImageView(getContext(), null);
            containerLayout.addView(imageView);
            imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_background_normal_widget));
            imageView.setImageResource(R.drawable.file_icon_audio);
            // The speaker icon is fixed at 300 × 300 dp.
            imageView.getLayoutParams().width = DeviceInfo.dpToPx(300);
            imageView.getLayoutParams().height = DeviceInfo.dpToPx(300);
        }

        // The preview popover offers a single action. Delete still goes through the usage check
        // and the confirmation dialog.
        List menuItems = new ArrayList();
        menuItems.add(new PopoverMenuItem(Localizer.localizeString("Delete"), R.drawable.image_delete, () -> {
            confirmDelete(item);
        }));

        final ViewGroup current = this.navigationController;
        final PopoverMenu popover = new PopoverMenu(this.getContext(), menuItems);
        popover.setContentSizeForViewInPopover(popover.getContentSizeForViewInPopover());

        // Present the popover after a short delay.
        android.os.Handler handler = new android.os.Handler();
        // The preview container was GONE until just above, so its bounds exist only after a layout
        // pass. The 200 ms delay lets that pass happen before the popover anchors to its rect.
        final Runnable r = () -> {
            popover.present(current, PopoverView.rectForView(containerLayout),
                    15, true);
        };
        handler.postDelayed(r, 200);

        // Only the dismiss callback does anything. The other three exist to satisfy the delegate
        // interface and are left empty.
        popover.setDelegate(new PopoverView.PopoverDelegate() {
            @Override
            public void popoverWillShow(PopoverView popover) {

            }

            @Override
            public void popoverWillDismiss(PopoverView popover) {
            }

            @Override
            public void popoverDidShow(PopoverView popover) {
            }

            @Override
            public void popoverDidDismiss(PopoverView popover) {
                // Dismissing the popover by any means also closes the preview.
                hidePreview();
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // This covers a view that is collected without ever being detached; observers are also
        // removed on detach.
        app.core.LocalBroadcaster.removeObservers(this, this.getContext());
        super.finalize();
    }

    // ======================================================================
    // Lifecycle
    // ======================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Captured for the Done lambda, which reads the listener field through it when the button
        // is tapped.
        final ProjectMediaView that = this;

        // Configure navigation bar buttons
        CATextButton rightButton = this.getNavigationController().getNavigationBar().getRightButton();
        rightButton.setVisibility(VISIBLE);
        rightButton.setText(Localizer.localize("Add"));
        // Add opens the import menu anchored to this button.
        rightButton.setOnClickListener((v) -> {
            showAddMenu(rightButton, v);
        });

        CATextButton leftButton = this.getNavigationController().getNavigationBar().getLeftButton();
        leftButton.setVisibility(VISIBLE);
        leftButton.setText(Localizer.localize("Done"));
        // Done dismisses the view first, then notifies the listener.
        leftButton.setOnClickListener((view) -> {
            that.dismiss();
            if (that.listener != null) {
                that.listener.onDone();
            }
        });

        // The content is built only once the view is attached and the navigation bar is
        // configured.
        this.setupContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops import broadcasts once the view leaves the window.
        app.core.LocalBroadcaster.removeObservers(this, this.getContext());
    }

    // ——— Public API ————————————————————————————————————————————————————————

    /**
     * Set the listener for ProjectMediaView events.
     *
     * @param listener the listener to set
     */
    public void setProjectMediaListener(ProjectMediaListener listener) {
        // Can be called before or after attach. The lambdas read the field only when they fire, so
        // a later change still takes effect.
        this.listener = listener;
    }

    // ==================================================
    // Item grid
    // ==================================================

    /**
     * Grid showing the media files as thumbnails.
     */
    static class MediaItemGrid extends SelectionView {

        /**
         * Separate from the outer view's listener. It is set by setupContent to open the preview.
         */
        private ItemSelectionListener listener;

        public MediaItemGrid(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Long presses on grid cells are forwarded to the ItemSelectionListener, which
            // ProjectMediaView uses to show the preview.
            setSelectionViewLongClickListener((item) -> {
                if (MediaItemGrid.this.listener != null) {
                    MediaItemGrid.this.listener.onItemSelected(item);
                }
            });
        }

        /**
         * Cells are 160 × 110 dp, and the audio and video thumbnail loaders are given this same
         * size.
         */
        @Override protected int    getItemHeight()     { return DeviceInfo.dpToPx(110); }
        @Override protected int   getItemWidth() { return DeviceInfo.dpToPx(160); }
        /**
         * Titles are turned off, so cells show only the thumbnail bound by bindItemImage.
         */
        @Override protected Boolean showsTitles() { return false; }

        /**
         * Load the bitmap to display on the provided ImageView for the item.
         */
        @Override
        protected void bindItemImage(SelectionItem item, ImageView imageView) {
            // A video thumbnail is generated once and saved next to the video. Later loads read
            // the saved "thumb-" file instead of decoding the video again.
            String mediaType = item.getMimeType();
            // The prefixes are tested separately. A type matching none of them leaves the image
            // view untouched by this method.
            if (mediaType.startsWith("image")) {
                RequestOptions t = new RequestOptions();
                Glide.with(getContext())
                        .load(((String)item.getValue()))
                        .apply((t))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            }
            // Audio cells show a waveform drawn from cached PCM data, not from the audio file
            // itself.
            if (mediaType.startsWith("audio")) {
                // The size is in pixels from the cell dimensions. The audio loader then uses only
                // the width to build its bitmap.
                SizeD size = new SizeD(this.getItemWidth(), this.getItemHeight());
                AudioThumbnailLoader.loadAudioThumbnail(getContext(),
                        Uri.fromFile(new File(((String)item.getValue()))), size, imageView);
            }
            if (mediaType.startsWith("video")) {
                // The existence of the "thumb-" file alone decides between generating a thumbnail
                // and loading the saved one.
                String path = thumbnailPathFor((String)item.getValue());
                File thumbFile = new File(path);
                if (thumbFile.exists() == false) {
                    SizeD size = new SizeD(this.getItemWidth(), this.getItemHeight());
                    // Runs on a new thread and returns at once. The cell shows the frame when the
                    // posted update runs.
                    VideoThumbnailLoader.loadVideoThumbnail(getContext(),
                            Uri.fromFile(new File(((String)item.getValue()))), size, imageView);
                }
                else {
                    RequestOptions t = new RequestOptions();
                    Glide.with(getContext())
                            .load(thumbFile)
                            .apply((t))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);
                }
            }
        }

        // ----- Public API -----

        public void setItemSelectionListener(ItemSelectionListener listener) {
            // Replaces any earlier listener. Only one is kept, and it is called from the
            // long-press handler set in the constructor.
            this.listener = listener;
        }
    }

    /**
     * Background thread responsible for loading an audio waveform thumbnail from PCM data.
     */
    private static abstract class AudioThumbnailLoader {

        /**
         * Load the thumbnail.
         *
         * @param context   the context
         * @param uri       the uri to load
         * @param imageSize    the size of the thumbnail to generate
         * @param out       the view to populate
         */
        static void loadAudioThumbnail (
                final Context context, final Uri uri, final SizeD imageSize,
                final ImageView out) {

            // Work runs on its own thread. Any failure, including a missing PCM cache file, is
            // only logged and leaves the image view unchanged.
            if (uri.getPath() == null) {
                // Returns before any thread is started, leaving the image view unchanged.
                return;
            }

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The renderer is created and loaded on the worker thread, so reading the
                        // PCM file never blocks the UI.
                        WaveformRenderer renderer = new WaveformRenderer(context);

                        // The PCM file is looked up in the AudioFileHelper cache folder under the
                        // base name plus ".pcm".
                        String baseName = FileManager.getBaseName(uri.getPath());
                        String path = new AudioFileHelper().getCachePath();
                        String filename = String.format("%s.pcm",
                                FileManager.getBaseName(baseName));

                        File frameDataFile = new File(path, filename);
                        // A false result means nothing is drawn, and the image view keeps whatever
                        // it showed before.
                        boolean result = renderer.load(frameDataFile);

                        if (result == true) {
                            // Generate thumbnail image for that audio clip.
                            SizeD thumbSize = new SizeD(imageSize.getWidth(),
                                    imageSize.getWidth() * 9.0 / 16.0);
                            // The bitmap height follows a 16:9 ratio of the cell width, and the
                            // passed height is ignored. For example, a width of 480 px gives 480 ×
                            // 9 / 16 = 270 px.
                            final Bitmap bitmap =
                                    renderer.createBitmap(thumbSize, Color.WHITE,
                                            Color.parseColor("#99e3af"),
                                            Color.parseColor("#30c763"));

                            // A null bitmap is skipped without logging.
                            if (bitmap != null) {
                                // Views may only be touched on the main thread, so the bitmap is
                                // posted to the main looper.
                                new Handler(context.getMainLooper()).post(() -> {
                                    // Update in main thread
                                    out.setImageBitmap(bitmap);
                                });
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            };
            // The method returns right away, and the waveform arrives later through the
            // main-looper post.
            thread.start();
        }
    }

    /**
     * Background thread responsible for loading a video frame preview
     * and updating the UI when done.
     */
    private static abstract class VideoThumbnailLoader {

        /**
         * Load the frame at 10% of the video at the given Uri as a thumbnail image,
         * scaled to {@code imageSize}, and save it as the thumbnail file.
         *
         * @param context   the context
         * @param uri       the uri to load
         * @param imageSize    the size of the thumbnail to generate
         * @param out       the view to populate
         */
        static void loadVideoThumbnail(final Context context, final Uri uri,
                                         final SizeD imageSize, final ImageView out) {

            // Decoding runs on a background thread, and the retriever is always closed in finally.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    MediaMetadataRetriever mediaMetadataRetriever = null;
                    try {
                        mediaMetadataRetriever = new MediaMetadataRetriever();
                        // Any failure to open the URI lands in the catch below, so the cell stays
                        // unchanged and no thumbnail file is written.
                        mediaMetadataRetriever.setDataSource(context, uri);

                        Bitmap bitmap;

                        String duration = mediaMetadataRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        // The duration is in milliseconds, so timeUs = ms × 1000 × 0.1. A 20,000
                        // ms clip gives 2,000,000 µs, which is 2 s. The int holds up to about
                        // 2,147 s at that point, covering videos up to roughly 5.9 hours.
                        if (duration == null) {
                            throw new Exception("Error loading video file.");
                        }

                        // Pick the frame at 10% of the duration, in microseconds
                        int timeUs = (int)(Long.parseLong(duration) * 1000.0f * 0.1);
                        // getScaledFrameAtTime exists from API 27 on; older devices take the full
                        // frame and scale it afterwards. OPTION_CLOSEST_SYNC returns the nearest
                        // sync frame, so the image may sit slightly off the 10 % mark.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            bitmap = mediaMetadataRetriever
                                    .getScaledFrameAtTime(timeUs,
                                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                            (int)imageSize.getWidth(), (int)imageSize.getHeight());
                        }
                        else {
                            // The one-argument form uses the retriever's default option, which is
                            // the closest sync frame.
                            bitmap = mediaMetadataRetriever.getFrameAtTime(timeUs);
                            if (bitmap != null) {
                                // The frame is scaled to fit imageSize, so the bitmap shown and
                                // the one saved are the same size on both API paths.
                                bitmap = ImageProducer.scaleToFit(bitmap, imageSize);
                            }
                        }

                        // Update in main thread
                        final Bitmap finalBitmap = bitmap;
                        // The view is updated before the file is written, so the picture appears
                        // without waiting for the save.
                        new Handler(context.getMainLooper()).post(() -> {
                            // finalBitmap can be null if the retriever returned no frame. It is
                            // passed to the view as is.
                            out.setImageBitmap(finalBitmap);
                        });

                        // Save thumbnail to disk in background thread.
                        String thumbnailPath = thumbnailPathFor(uri.getPath());
                        // The thumbnail is saved under the "thumb-" name next to the video, so
                        // loadImage reuses it next time.
                        FileManager.getInstance().saveBitmapAsJpeg(bitmap, imageSize, 0.7, 0f, thumbnailPath);
                    } catch (Exception e) {
                        // An exception thrown before the post leaves the cell unchanged. One
                        // thrown by the save leaves the posted image in place but creates no
                        // thumbnail file.
                        DebugLog.logException(e);
                    } finally {
                        // Null when the retriever constructor itself failed, so there is nothing
                        // to close.
                        if (mediaMetadataRetriever != null) {
                            try {
                                // A failure while closing is caught and logged here so the
                                // thread ends normally.
                                ResourceUtils.closeQuietly(mediaMetadataRetriever);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }


    /**
     * Duration of a video file as "m:ss" (used as the detail line of video media); "" when it
     * cannot be read.
     */
    public static String getVideoDuration(String path) {
        // Takes a plain file path rather than a URI, unlike the thumbnail loaders.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing duration makes parseLong throw, which gives "". Integer division drops the
            // fraction: 125,900 ms gives 125 s, which is 2 minutes and 5 seconds, shown as "2:05".
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return "";
        } finally {
            // release runs in every case, and its own exceptions are ignored so they cannot
            // replace the returned value.
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }


    // ================================================================
    // Listener
    // ================================================================

    /**
     * Callback interface for ProjectMediaView events.
     */
    public interface ProjectMediaListener {
        /** Called when a media file is selected. */
        void onMediaSelected(String mediaPath);

        /** Called when the view should be dismissed (Done tapped). */
        void onDone();
    }

    /**
     * Callback interface invoked when the user selects an item in the grid.
     */
    public interface ItemSelectionListener {
        /**
         * Called when the user taps on a selection item.
         *
         * @param item the selected SelectionItem
         */
        void onItemSelected(SelectionItem item);
    }
}
