/*
 * Picks the background image for the chroma-key effect from two lists switched by a tab bar:
 * built-in backgrounds from the theme catalog, and image files in the project's media.
 * bindSettings restores the last saved name and shows the built-in list. Choosing an item loads
 * its bitmap, passes it to the ChromaKeySettings and saves its name. The Add button opens a
 * project media picker, but only after a feature-pack purchase check. setProject and setMiddleTab
 * must run before the Add button is used, because the picker callbacks read project and tabs.
 */
package app.chromakey;

import app.core.AppUtils;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.Localizer;
import app.core.PreferenceStore;
import app.ui.dialogs.PopupContainer;
import app.project.Project;
import app.almenex.MediaFileScanner;
import app.almenex.ProjectMediaView;
import app.store.StoreManager;
import app.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import app.ui.themes.ThemeCatalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ChromaKeyBackgroundView extends SelectionView {

    /**
     * Tab at position 0 shows built-in backgrounds and tab at position 1 shows project media; the
     * field is assigned in setMiddleTab.
     */
    private TabLayout tabs;
    private ChromaKeySettings settings;
    /**
     * Identifier of the chosen background. It is reselected every time a list is rebuilt, so the
     * highlight survives tab switches.
     */
    private String selectedName;

    private Project project;

    public ChromaKeyBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void openMediaPicker() {
        StoreManager store = StoreManager.getInstance();
        // Without the feature pack, the store is shown instead of the picker.
        if (!store.isFeaturePackPurchased()) {
            StoreView.show(this.getContext());
            return;
        }

        ProjectMediaView mediaView = new ProjectMediaView(this.getContext(), null, this.project);
        PopupContainer indicator = new PopupContainer(this.getContext(), null, mediaView);
        indicator.tag = "CAChromakeyBackgroundSelectionView 166";
        mediaView.setProjectMediaListener(new ProjectMediaView.ProjectMediaListener() {
            @Override
            public void onMediaSelected(String imageURL) {
                indicator.hide();

                String mimeType = FileManager.getMimeTypeFromPath(imageURL);
                String name = (new File(imageURL)).getName();

                // Only image MIME types are accepted. Anything else, including a path whose type
                // cannot be determined (null), only shows a message.
                if (mimeType != null && mimeType.startsWith("image")) {
                    // Moves to the Media tab. The explicit showMediaList call makes sure the new
                    // file is listed before it is selected by name, even when tab 1 was already
                    // selected and only onTabReselected fires.
                    tabs.selectTab(tabs.getTabAt(1));
                    showMediaList();
                    setSelectedIdentifier(name);
                    setBackgroundImage(name);
                } else {
                    DebugLog.logDebug("No png file!!");
                    AppUtils.showMessage(getContext(), "Media format not supported here.", CAAlertView.AlertViewType.CAAlertViewTypInfo);
                }
            }

            @Override
            public void onDone() {
                // When the picker closes, the media list is rebuilt only if the Media tab is the
                // one showing.
                if (tabs.getSelectedTabPosition() == 1) {
                    showMediaList();
                }
            }
        });
        indicator.show();
    }

    private void setBackgroundImage(String name) {
        // Three lookups are tried in order: a bundled asset at the device's recommended
        // resolution, then the name as a file path, then the project's media by name.
        Bitmap image = FileManager.getInstance().loadAssetBitmap(name, DeviceInfo.getRecommendedResolution());

        if (image == null ) {
            image = FileManager.getInstance().loadBitmapFromPath(name);
        }

        if (image == null) {
            // Retry to load with media from project context.
            image = this.project.loadMediaBitmap(name);
        }

        // If all three lookups fail, the bitmap passed here is null.
        this.settings.setBackground(image);
        PreferenceStore store = PreferenceStore.getInstance();
        // Saved so that bindSettings can restore this choice the next time.
        store.putString("META_RECORD_BACKGROUND_NAME", name);

    }

    @Override
    protected String formatItemLabel(SelectionItem item) {
        // Items in this view carry no text label.
        return "";
    }

    private void showBackgroundList() {
        List<SelectionItem> backgrounds = ThemeCatalog.getBackgrounds();
        TextView label = this.findViewById(R.id.media_empty_lbl);
        label.setVisibility(View.INVISIBLE);

        this.setSelectionItems(backgrounds);
        // The list is refreshed before selectedName is reselected, in the same order that
        // showMediaList uses.
        ChromaKeyBackgroundView.this.refresh();
        this.setSelectedIdentifier(this.selectedName);
    }

    private void showMediaList() {
        // Only image media are scanned.
        String[] types = { "image" };

        MediaFileScanner scannert = new MediaFileScanner();
        List<SelectionItem> items = scannert.scanProjectMedia(this.project, types, null);

        Iterator<SelectionItem> iter = items.iterator();

        while (iter.hasNext()) {
            SelectionItem it = iter.next();
            // Identifiers here are file names, which the project fallback in setBackgroundImage
            // can load; the value holds the file name too.
            String path = (String)it.getIdentifier();
            String name = FileManager.getFileName(path);
            it.setValue(name);
        }

        TextView label = this.findViewById(R.id.media_empty_lbl);

        // When the project has no image media, a message is shown in place of the list.
        if (items.isEmpty()) {
            label.setText(Localizer.localize(Localizer.localize("Project Media is empty.")));
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.INVISIBLE);
        }

        this.setSelectionItems(items);
        this.refresh();
        this.setSelectedIdentifier(this.selectedName);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // The identifier is cast to String in both lists, and the same value serves as the load
        // key and as the saved preference.
        this.selectedName = (String)item.getIdentifier();
        this.setBackgroundImage(this.selectedName);
    }

    public void setImportButton(CAToggleButton button) {
        button.setVisibility(View.VISIBLE);
        button.setText(Localizer.localizeLabel("Add"));
        button.tintAlways = false;
        button.setTintColor(ContextCompat.getColor(this.getContext(), R.color.red));

        // The purchase check runs again on every tap, inside openMediaPicker.
        button.setOnClickListener(view -> openMediaPicker());
    }

    public void setMiddleTab(TabLayout tabLayout) {
        this.tabs = tabLayout;

        TabLayout.Tab tabItem = tabLayout.newTab();
        tabItem.setText(Localizer.localize("Background"));
        tabItem.setTag(0);
        // Tabs are added unselected, and then the first one is selected explicitly. The listener
        // is attached only afterwards, so this initial selection does not rebuild the list.
        tabLayout.addTab(tabItem, false);
        tabItem.select();

        TabLayout.Tab tabItem2 = tabLayout.newTab();
        tabItem2.setText(Localizer.localize("Media"));
        tabItem2.setTag(1);
        tabLayout.addTab(tabItem2, false);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Decides by the bar's selected position rather than by the tab's tag.
                if (tabs.getSelectedTabPosition() == 0) {
                    showBackgroundList();
                } else {
                    showMediaList();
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

    public void bindSettings(ChromaKeySettings settings) {
        this.settings = settings;

        PreferenceStore store = PreferenceStore.getInstance();
        // Falls back to a built-in background name when nothing has been saved yet.
        this.selectedName = store.getString("META_RECORD_BACKGROUND_NAME", "background_45.jpg");

        // Always starts on the built-in list, which matches tab 0 being preselected in
        // setMiddleTab.
        this.showBackgroundList();
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
