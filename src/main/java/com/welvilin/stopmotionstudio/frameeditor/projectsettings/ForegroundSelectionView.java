/*
 * Lets the user choose an overlay image for a project, either one of the bundled foreground assets
 * or a PNG from the project's media. A tab bar switches between the two sources. Each pick is
 * broadcast at once so a preview can update, while the project itself changes only in
 * applyForeground. loadSettings must run first: it records the project's current foreground as
 * both the original and the selected value, using "None" when there is none, and comparing the two
 * decides whether applying or discarding does anything. Adding new media goes through a picker
 * gated on a purchase check.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import com.welvilin.stopmotionstudio.ui.CAAlertView;
import app.core.AppUtils;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.ui.dialogs.PopupContainer;
import app.almenex.MediaFileScanner;
import app.almenex.ProjectMediaView;
import app.store.StoreManager;
import app.store.StoreView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import app.project.Project;

/**
 * Foreground wallpapers selection view.
 */
public class ForegroundSelectionView extends SelectionView {

    private Project movie;

    /**
     * Current selection.
     */
    private String originalForeground;
    /**
     * Both hold either "None" or an item identifier; they are equal exactly when the user has not
     * changed the choice since loadSettings.
     */
    private String selectedForeground;

    /* Tab container */
    private TabLayout tabs;

    public ForegroundSelectionView(final Context context,
                                   final AttributeSet attrs) {
        super(context, attrs);
    }

    private void openMediaPicker() {
        // Without the feature pack the store is shown instead of the media picker.
        if (!StoreManager.getInstance().isFeaturePackPurchased()) {
            // Show the store....
            StoreView.show(getContext());
        } else {
            final ProjectMediaView mediaView = new ProjectMediaView(getContext(), null, movie);
            final PopupContainer loadingIndicator = new PopupContainer(getContext(), null, mediaView);
            loadingIndicator.tag = "CAForegroundSelectionView 285";

            mediaView.setProjectMediaListener(new ProjectMediaView.ProjectMediaListener() {
                @Override
                public void onMediaSelected(String mediaFilePath) {
                    loadingIndicator.hide();
                    final String mime = FileManager.getMimeTypeFromPath(mediaFilePath);
                    final String fileName = new File(mediaFilePath).getName();

                    // Only a MIME type of exactly image/png is accepted; a null type falls to the
                    // message branch.
                    if (mime != null && mime.compareTo("image/png") == 0) {
                        // If the media tab is already selected, switching to it does not fire the
                        // tab listener, so the list is repopulated here to include the new file
                        // before it is selected by file name.
                        tabs.selectTab(tabs.getTabAt(1));
                        populateMediaItems();
                        setSelectedIdentifier(fileName);
                        setForeground(fileName);
                    } else {

                        DebugLog.logDebug("No png file!!");

                        AppUtils.showMessage(getContext(), "Media format not supported here.",
                                CAAlertView.AlertViewType.CAAlertViewTypInfo);
                    }
                }

                @Override
                public void onDone() {
                    // Refreshes only while the media tab is showing, so files added in the picker
                    // appear in that list.
                    if (tabs.getSelectedTabPosition() == 1) {
                        populateMediaItems();
                    }
                }
            });
            loadingIndicator.show();
        }
    }

    /**
     * Populate the foreground items.
     */
    private void populateForegroundItems() {
        final List<SelectionItem> items = getForegroundItems();

        // The "None" item is inserted at position 0 so it always comes first; selecting it
        // broadcasts an empty FOREGROUND value.
        final SelectionItem item_clear = new SelectionItem("None");
        item_clear.setIndex(0);
        item_clear.setValue("None");
        item_clear.setLabel(Localizer.localize("None"));
        items.add(0, item_clear);

        final TextView emptyHint = findViewById(R.id.text_empty);
        // The hint may still be visible from the media tab; the bundled list always has items, so
        // the hint is hidden.
        emptyHint.setVisibility(INVISIBLE);

        setSelectionItems(items);
        refresh();
        // Reapplies the current choice after the list is replaced.
        setSelectedIdentifier(selectedForeground);
    }

    /**
     * Populate the media items.
     */
    private void populateMediaItems() {
        final String[] mediaFilter = new String[]{"image"};
        final MediaFileScanner scanner = new MediaFileScanner();
        // Scans the project's media with an image filter and a png argument to build the media
        // items.
        final List<SelectionItem> items = scanner.scanProjectMedia(movie, mediaFilter, "png");

        // File names use as media names...
        for (final SelectionItem item : items) {
            // Each item's value becomes the file name taken from its identifier.
            item.setValue(FileManager.getFileName((String) item.getIdentifier()));
        }

        final TextView emptyHint = findViewById(R.id.text_empty);
        if (items.isEmpty()) {
            emptyHint.setText(Localizer.localize(Localizer.localize("Project Media is empty.")));
            emptyHint.setVisibility(VISIBLE);
        } else {
            emptyHint.setVisibility(INVISIBLE);
        }

        setSelectionItems(items);
        refresh();
        setSelectedIdentifier(selectedForeground);
    }

    /**
     * Set the foreground image and send a notification.
     *
     * @param foregroundWallpaper foreground filename.
     */
    private void setForeground(String foregroundWallpaper) {
        // The field keeps "None", but listeners receive an empty FOREGROUND value for it.
        selectedForeground = foregroundWallpaper;
        if (foregroundWallpaper.equals("None")) {
            foregroundWallpaper = "";
        }
        // A final copy is needed because the anonymous map initializer can only capture
        // effectively final locals, and the parameter may have been reassigned above.
        final String wallpaper = foregroundWallpaper;
        LocalBroadcaster.sendWithData(getContext(), "NotificationDidChangeForeground",
                new Hashtable<String, Object>() {{
                    put("FOREGROUND", wallpaper);
                }});
    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        return "";
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        setForeground((String) item.getIdentifier());
    }

    @Override
    protected String getFeatureID() {
        return "stopmotion_moviethemes";
    }

    /**
     * Discard to set a notification
     */
    public void discardForegroundNotification() {
        // No broadcast is sent when nothing changed; otherwise a notification without data goes
        // out. loadSettings must have run first, because compareTo on a null field throws.
        if (selectedForeground.compareTo(originalForeground) == 0) return;
        LocalBroadcaster.send(getContext(), "NotificationDidChangeForeground");
    }

    /**
     * Setup for import button
     *
     * @param button button container.
     */
    public void setImportButton(final CAToggleButton button) {
        button.setVisibility(VISIBLE);
        button.setText(Localizer.translate("Add"));
        button.tintAlways = false;
        button.setTintColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        // Each click opens the media picker, or the store when the pack is not purchased.
        button.setOnClickListener(v -> openMediaPicker());
    }

    /**
     * Set the middle tab.
     *
     * @param tb tab.
     */
    public void setMiddleTab(final TabLayout tb) {
        // Both tabs are added unselected, and the first is selected before the listener exists, so
        // no list is built here; loadSettings fills the bundled list itself.
        this.tabs = tb;
        TabLayout.Tab tab = tabs.newTab();
        tab.setText(Localizer.localize("Foreground"));
        tab.setTag(0);
        this.tabs.addTab(tab, false);
        tab.select();
        tab = tabs.newTab();
        tab.setText(Localizer.localize("Media"));
        tab.setTag(1);
        this.tabs.addTab(tab, false);

        this.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tabs.getSelectedTabPosition() == 0) {
                    populateForegroundItems();
                } else {
                    populateMediaItems();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Apply the changes to a project
     */
    public void applyForeground() {
        // Nothing happens when the choice equals what loadSettings found, for example "None" to
        // "None".
        if (selectedForeground == null ||
                selectedForeground.compareTo(originalForeground) == 0) {
            return;
        }

        if (selectedForeground.compareTo("None") != 0) {
            // The name is first tried as a bundled asset; if copying it to the cache returns null,
            // it is looked up as a project media file. Whichever file is found is imported under
            // the fixed name foreground.png.
            File file = FileManager.getInstance().copyAssetToCache(selectedForeground);
            if (file == null) {
                file = movie.resolveMediaFile(selectedForeground);
            }

            if (file != null) {
                try {
                    movie.importForegroundFile(file, "foreground.png");
                } catch (IOException e) {
                    // An import failure is only logged, and the project's foreground path is still
                    // set below.
                    DebugLog.logException(e);
                }
            }
        } else {
            // "None" is stored in the project as null, matching how loadSettings reads a null path
            // back as "None".
            selectedForeground = null;
        }
        movie.setForegroundPath(selectedForeground);
    }

    /**
     * Load the settings.
     */
    public void loadSettings(final Project movie) {
        this.movie = movie;

        // A null path becomes "None" so that the compareTo calls elsewhere always have a non-null
        // operand.
        originalForeground = this.movie.getForegroundPath() == null ?
                "None" : this.movie.getForegroundPath();
        selectedForeground = originalForeground;

        populateForegroundItems();
    }

    /**
     * The bundled foregrounds, assets foreground/foreground_20.png to foreground_38.png.
     */
    private static List<SelectionItem> getForegroundItems() {
        final List<SelectionItem> items = new java.util.ArrayList<>();
        // Indices 20 to 38 give 19 items numbered 1 to 19, leaving 0 for the "None" item.
        // Identifier, value and image path are all the asset path.
        for (int index = 20; index < 39; ++index) {
            final String path = String.format(java.util.Locale.US, "foreground/foreground_%d.png", index);
            final SelectionItem item = new SelectionItem(path);
            item.setIndex(index - 19);
            item.setValue(path);
            item.setImagePath(path);
            items.add(item);
        }
        return items;
    }
}
