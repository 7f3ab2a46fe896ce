/*
 * Static helpers that build a fresh list of SelectionItem on every call. Asset items come from a
 * sorted listing of the asset root, filtered by name prefix and skipping ".dp3" files. Colour
 * items come from COLORS. Shared-folder and project images come from MediaFileScanner and then get
 * the media placeholder. Because each call creates new items, callers can change the lists and
 * items freely.
 */
package app.ui.themes;

import app.almenex.MediaFileScanner;
import app.core.ContextHolder;
import app.core.DebugLog;
import app.core.FileManager;
import app.project.Project;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catalog of theme items: titles, credits, speech bubbles and backgrounds shipped as assets (found
 * by name prefix), plain colours, and the images of the shared folder or of a project. Each item's
 * value is what the chooser loads: an asset name, a "#rrggbb" colour or a file path.
 */
public class ThemeCatalog {

    /**
     * The array order is the display order, and each item's title is its hex string.
     */
    private static final String[] COLORS = {"#000000", "#FFFFFF", "#F44336", "#E91E63", "#9C27B0", "#3F51B5",
            "#2196F3", "#009688", "#4CAF50", "#FFEB3B", "#FF9800", "#795548", "#9E9E9E"};

    public static List<SelectionItem> getTitles() {
        return getAssets("theme_title", R.drawable.ic_titles);
    }

    public static List<SelectionItem> getCredits() {
        return getAssets("theme_credits", R.drawable.ic_theme_credits);
    }

    public static List<SelectionItem> getSpeechBubbles() {
        return getAssets("theme_speech", R.drawable.ic_theme_speech);
    }

    public static List<SelectionItem> getBackgrounds() {
        return getAssets("background", R.drawable.ic_theme_background);
    }

    /**
     * The painter background layer's theme tab: the colours (the images have a tab of their own).
     */
    public static List<SelectionItem> getStandardThemes() {
        return getColors();
    }

    public static List<SelectionItem> getColors() {
        List<SelectionItem> items = new ArrayList<>();
        for (String color : COLORS) {
            SelectionItem item = new SelectionItem(color);
            item.setTitle(color);
            item.setPlaceholder(R.drawable.ic_theme_colors);
            items.add(item);
        }
        return items;
    }

    public static List<SelectionItem> getSharedFiles(String[] types) {
        // The third argument is passed to the scanner as null, the same as in getProjectMedia.
        List<SelectionItem> items = new MediaFileScanner().scanFolder(FileManager.getInstance().getSharedDirectory().getPath(), types, null);
        return withPaths(items);
    }

    public static List<SelectionItem> getProjectMedia(Project project, String[] types) {
        List<SelectionItem> items = new MediaFileScanner().scanProjectMedia(project, types, null);
        return withPaths(items);
    }

    /**
     * Scanned image items carry their file path as value and image path.
     */
    private static List<SelectionItem> withPaths(List<SelectionItem> items) {
        for (SelectionItem item : items)
            item.setPlaceholder(R.drawable.ic_project_media);
        return items;
    }

    /**
     * Names are matched with a plain startsWith, so any asset whose name begins with the prefix is
     * included. If the listing is null or throws IOException, the method returns an empty list;
     * the exception is only logged.
     */
    private static List<SelectionItem> getAssets(String prefix, int placeholder) {
        List<SelectionItem> items = new ArrayList<>();
        try {
            String[] names = ContextHolder.getInstance().getContext().getAssets().list("");
            if (names == null)
                return items;
            // The sort is case-sensitive String order, so "theme_title10" comes before
            // "theme_title2".
            Arrays.sort(names);
            for (String name : names) {
                if (!name.startsWith(prefix) || name.endsWith(".dp3"))
                    continue;
                SelectionItem item = new SelectionItem(name);
                item.setTitle(name);
                // The category icon is used as both image and placeholder; the asset name serves
                // only as the value and the title.
                item.setImageResource(placeholder);
                item.setPlaceholder(placeholder);
                items.add(item);
            }
        } catch (IOException e) {
            DebugLog.logException(e);
        }
        return items;
    }
}
