/*
 * Lists a project's media files of one type for picking in a configuration panel, and lets the
 * user add another through a project media dialog. loadMedia must come first, since it sets the
 * project and media type that refreshMediaList scans with. Picks from the list and from the dialog
 * both update selectedMediaName and notify the registered listener. setMediaName changes the
 * selection silently.
 */
package com.welvilin.stopmotionstudio.painter;

import app.store.StoreManager;
import app.store.StoreView;

import app.almenex.ProjectMediaView;
import app.almenex.MediaFileScanner;

import app.ui.dialogs.PopupContainer;

import app.core.FileManager;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationBaseView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.io.File;
import java.util.List;

public class PainterMediaSelectionView extends ConfigurationBaseView {
    public interface MediaSelectionListener {
        void onMediaSelected(String mediaName);
    }

    private MediaSelectionListener mediaSelectionListener;
    private app.project.Project project;
    /**
     * Type prefix such as "image" or "video". It filters the scan and the dialog's accepted files,
     * and null until loadMedia runs.
     */
    private String mediaType;
    /**
     * Selected file name, re-applied after each rescan so a refresh keeps the highlight.
     */
    private String selectedMediaName;

    public PainterMediaSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Without the feature pack, the store opens instead and nothing is selected.
     */
    private void showMediaSelectionDialog() {
        if (!StoreManager.getInstance().isFeaturePackPurchased()) {
            StoreView.showStore(getContext());
            return;
        }

        // .. show the project media
        ProjectMediaView mediaView = new ProjectMediaView(getContext(), null, project);
        final PopupContainer dialog = new PopupContainer(getContext(), null, mediaView);
        dialog.tag = "CAPainterMediaSelectionViewController 113";
        mediaView.setProjectMediaListener(new ProjectMediaView.ProjectMediaListener() {
            @Override
            public void onMediaSelected(String mediaFileName) {
                dialog.dismiss();

                String mimeType = FileManager.getMimeTypeFromPath(mediaFileName);
                String fileBaseName = new File(mediaFileName).getName();
                // Accepted only if the file's MIME type starts with mediaType ("image/png" for
                // "image"). Any other file shows an alert and leaves the selection unchanged.
                if (mimeType != null && mimeType.startsWith(mediaType)) {
                    // The list is rescanned first so that the new file is present as an item. Its
                    // base name is then passed as the identifier to select.
                    refreshMediaList();
                    setSelectedIdentifier(fileBaseName);
                    selectedMediaName = fileBaseName;
                    if (mediaSelectionListener != null) {
                        mediaSelectionListener.onMediaSelected(selectedMediaName);
                    }

                } else {
                    DebugLog.log("No png file!!");
                    AppUtils.showMessage(getContext(), "Media format not supported here.", CAAlertView.AlertViewType.CAAlertViewTypInfo);
                }
            }

            @Override
            public void onDone() {
                // Rescans when the dialog closes, so files added there appear even when none was
                // picked.
                refreshMediaList();
            }
        });
        dialog.show();

    }

    /**
     * Scans the project for media of mediaType and titles each item with the base name of the path
     * in its value. For video, it adds the duration as detail. An empty result shows the
     * empty-state text. The previous selection is re-applied by name after the items are replaced.
     */
    private void refreshMediaList() {
        String[] mediaTypes = new String[1];
        mediaTypes[0] = mediaType;

        MediaFileScanner query = new MediaFileScanner();
        List<SelectionItem> mediaList = query.scanProjectMedia(project, mediaTypes, null);
        for (SelectionItem item : mediaList) {
            String anItem = FileManager.getBaseName((String) item.getValue());
            // Exact match, so only the "video" type gets durations.
            if (mediaType.compareTo("video")==0) {
                // .. show the duration as detail
                item.setDetail(ProjectMediaView.getVideoDuration((String) item.getValue()));
            }
            item.setTitle(anItem);
        }
        TextView emptyText = (TextView) this.findViewById(R.id.CAPainterMediaSelectionEmptyStateTextView);
        if (mediaList.isEmpty()) {
            emptyText.setText(Localizer.localize(Localizer.localize("Project Media is empty.")));
            emptyText.setVisibility(VISIBLE);
        } else {
            emptyText.setVisibility(INVISIBLE);
        }
        setSelectionItems(mediaList);
        setSelectedIdentifier(selectedMediaName);
    }

    @Override
    protected void onItemSelected(SelectionItem item) {
        // The item's identifier becomes the selection and is passed on unchanged to the listener.
        this.selectedMediaName = (String) item.getIdentifier();
        if (mediaSelectionListener != null) {
            mediaSelectionListener.onMediaSelected(this.selectedMediaName);
        }
    }

    /**
     * Turns the given toggle button into the pink "Add" action that opens the media dialog.
     * tintAlways is cleared before the colour is set.
     */
    public void setImportButton(CAToggleButton importButton) {
        importButton.setVisibility(VISIBLE);
        importButton.setText(Localizer.translate("Add"));
        importButton.tintAlways = false;
        importButton.setTintColor(ContextCompat.getColor(getContext(),R.color.camsim_pink));
        importButton.setOnClickListener((view) -> {
            showMediaSelectionDialog();
        });
    }

    /**
     * Unlike the list and dialog picks, this does not notify the listener.
     */
    public void setMediaName(String mediaName) {
        this.selectedMediaName = mediaName;
        this.setSelectedIdentifier(this.selectedMediaName);
    }

    public void setPainterMediaSelectionListener(MediaSelectionListener mediaSelectionListener) {
        this.mediaSelectionListener = mediaSelectionListener;
    }

    public void loadMedia(app.project.Project project, String mediaType) {
        this.project = project;
        this.mediaType = mediaType;
        this.refreshMediaList();
    }

}
