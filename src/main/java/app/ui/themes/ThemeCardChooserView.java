/*
 * Shows a card list of theme assets for one of seven modes and hands the picked item to a listener
 * as a bitmap plus an optional property map. The mode is fixed at construction. When the view is
 * attached, it fetches the matching list from ThemeCatalog, places a ThemeCardListView in the
 * container and routes its clicks to loadPreview. Modes 5 and 6 show file thumbnails and an
 * empty-state message when nothing is found. Mode 6 reads the project given to setProject, so that
 * call must come before attachment. A pick without the feature pack opens the store and signals
 * onPurchaseRequired instead.
 */
package app.ui.themes;

import app.core.DeviceInfo;
import app.core.FileManager;
import app.core.Localizer;
import app.core.SizeD;
import data.PropertyMap;
import app.project.Project;
import app.store.StoreManager;
import app.store.StoreView;
import app.ui.dialogs.CardListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CANoMediaFoundView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.util.ArrayList;
import java.util.Locale;

public class ThemeCardChooserView extends CardListView {
    /**
     * Null until set; every callback site checks for null first.
     */
    private ChooserListener listener;
    /**
     * Read only when building the list for mode 6.
     */
    private Project project;

    // 0 titles, 1 credits, 2 backgrounds, 3 speech bubbles, 4 colors, 5 shared files, 6 project media
    private int mode = 0;

    public interface ChooserListener {
        void onPurchaseRequired();

        void onItemChosen(Bitmap bitmap, PropertyMap dictionary);
    }

    public ThemeCardChooserView(Context context, AttributeSet attributeSet, int mode, String title) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.themeselectorview, this);
        Localizer.localizeViews((ViewGroup) findViewById(R.id.item_view));
        setTitle(title);
        this.mode = mode;
    }

    /**
     * The value string's prefix picks the case, and the checks run in order, so a later match
     * replaces an earlier bitmap. A "theme" value loads the dictionary named after it, so
     * "theme1.jpg" becomes "theme1.dp3", and pairs it with a 1x1 black bitmap. A "background"
     * value loads the asset scaled to the recommended resolution. A "#" value becomes a 1x1 bitmap
     * of the parsed color.
     */
    private void loadPreview(SelectionItem item) {
        if (!StoreManager.getInstance().isFeaturePackPurchased()) {
            notifyEmpty();
            return;
        }
        SizeD recommendedResolution = DeviceInfo.getRecommendedResolution();
        String str = (String) item.getValue();
        Bitmap bitmap = null;
        PropertyMap dictionary = null;
        // Modes 5 and 6 load the item's file path scaled to the recommended resolution; the prefix
        // checks below can still replace it.
        if (this.mode >= 5) {
            bitmap = FileManager.getInstance().loadScaledBitmapFromPath(item.getPath(), recommendedResolution);
        }
        if (str.startsWith("theme")) {
            String format = String.format(Locale.US, "%s.dp3", new Object[]{str.replace(".jpg", "")});
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(0, 0, 0));
            dictionary = FileManager.getInstance().loadDictionaryAsset(format);
        }
        if (str.startsWith("background")) {
            bitmap = FileManager.getInstance().loadAssetBitmap(str, recommendedResolution);
        }
        if (str.startsWith("#")) {
            Bitmap createBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            createBitmap.eraseColor(Color.parseColor(str));
            bitmap = createBitmap;
        }
        // If no case matched, the listener receives null for both arguments.
        ChooserListener chooserListener = this.listener;
        if (chooserListener != null) {
            chooserListener.onItemChosen(bitmap, dictionary);
        }
    }

    /**
     * Opens the store view first and then tells the listener a purchase is needed.
     */
    private void notifyEmpty() {
        StoreView.show(getContext());
        ChooserListener chooserListener = this.listener;
        if (chooserListener != null) {
            chooserListener.onPurchaseRequired();
        }
    }

    /**
     * Runs on every attach, and each run creates and adds a new ThemeCardListView.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ArrayList arrayList = new ArrayList();
        // A mode outside 0 to 6 leaves the list empty.
        switch (this.mode) {
            case 0:
                arrayList.addAll(ThemeCatalog.getTitles());
                break;
            case 1:
                arrayList.addAll(ThemeCatalog.getCredits());
                break;
            case 2:
                arrayList.addAll(ThemeCatalog.getBackgrounds());
                break;
            case 3:
                arrayList.addAll(ThemeCatalog.getSpeechBubbles());
                break;
            case 4:
                arrayList.addAll(ThemeCatalog.getColors());
                break;
            case 5:
                // An empty result reveals the information view with a no-files message in place of
                // cards.
                arrayList.addAll(ThemeCatalog.getSharedFiles(new String[]{"image", ".dp3"}));
                if (arrayList.isEmpty()) {
                    CANoMediaFoundView noMediaView = (CANoMediaFoundView) findViewById(R.id.information_view);
                    // 0 is View.VISIBLE.
                    noMediaView.setVisibility(0);
                    noMediaView.setContent(R.drawable.photo_library, "No Shared Files.", "Shared files files will appear here.");
                    break;
                }
                break;
            case 6:
                arrayList.addAll(ThemeCatalog.getProjectMedia(this.project, new String[]{"image", ".dp3"}));
                if (arrayList.isEmpty()) {
                    CANoMediaFoundView noMediaView2 = (CANoMediaFoundView) findViewById(R.id.information_view);
                    noMediaView2.setVisibility(0);
                    noMediaView2.setContent(R.drawable.dashboard, "Project Media is empty.", "Project media files will appear here.");
                    break;
                }
                break;
        }
        ThemeCardListView listView = new ThemeCardListView(getContext(), (AttributeSet) null);
        listView.setItems(arrayList);
        // Only the file-based modes 5 and 6 load card images.
        listView.imagesEnabled = this.mode >= 5;
        ((RelativeLayout) findViewById(R.id.item_view_container)).addView(listView);
        // The purchase check happens in loadPreview at click time, not when the list is built.
        listView.setItemClickListener(item -> loadPreview(item));
        listView.refresh();
    }

    /**
     * Read at click time, so it can be set any time before the user picks an item.
     */
    public void setCAThemeCardChooserViewListener(ChooserListener listener) {
        this.listener = listener;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
