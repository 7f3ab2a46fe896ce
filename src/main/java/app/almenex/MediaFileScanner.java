package app.almenex;

import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.core.VersionComparator;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.project.Project;

/**
 * Scans a folder for media files and produces a list of
 * SelectionItem entries for the requested media types (image, audio, video).
 */
public class MediaFileScanner {

    /**
     * Build the list of SelectionItem entries from an array of files.
     * Each file is checked against the requested filter strings ("image",
     * "audio", "video") and added when its MIME type matches.
     *
     * @param files  array of File objects to inspect (may be null)
     * @param filter list of media categories to include: "image", "audio", "video"
     * @return list of SelectionItem entries sorted by file path
     */
    private List buildItems(File[] files, String[] filter) {
        // Returns an empty list, never null. The filter array must be non-null because it is
        // wrapped before the null check on files. A null files array, which File.listFiles gives
        // for a path that is not a readable directory, yields an empty list.
        List<SelectionItem> result = new ArrayList<>();

        List filterList = Arrays.asList(filter);
        if (files == null) {
            return result;
        }

        for (File file : files) {
            // Create a list item for it:
            SelectionItem item = new SelectionItem(file.getName());
            // Files whose MIME type can't be determined are logged and skipped. So every returned
            // item has a non-null MIME type, which the preview and grid code in ProjectMediaView
            // rely on.
            String mimeType = FileManager.getMimeTypeFromPath(file.getPath());

            DebugLog.logDebugFormat("FILE:%s  MIME Type:%s ",
                    file.getName(), mimeType);

            if (mimeType == null) {
                DebugLog.logDebugFormat("Unknown mime type for: %s", file.getName());
                continue;
            }

            item.setMimeType(mimeType);
            item.setTitle(file.getName());
            item.setValue(file.getPath());
            // The movie icon and the file name as title are only defaults. A matching category
            // below replaces both with its own icon and localized label.
            item.setIconResource(R.drawable.file_icon_movie);

            // A MIME type starts with at most one of these prefixes, so each file is added at most
            // once. A file outside the requested categories is dropped.
            if (filterList.contains("image") && mimeType.startsWith("image")) {
                item.setTitle(Localizer.localize("Image"));
                item.setImagePath(file.getPath());
                item.setIconResource(R.drawable.file_icon_image);
                result.add(item);
            }
            if (filterList.contains("audio") && mimeType.startsWith("audio")) {
                item.setTitle(Localizer.localize("Audio"));
                item.setIconResource(R.drawable.file_icon_audio);
                result.add(item);
            }
            if (filterList.contains("video") && mimeType.startsWith("video")) {
                item.setTitle(Localizer.localize("Video"));
                item.setIconResource(R.drawable.file_icon_movie);
                result.add(item);
            }
        }

        // Sort by file path, ignoring case
        final VersionComparator comp = new VersionComparator();
        // Paths are lowercased first so letter case doesn't affect the order. An item with a null
        // value compares equal to every other item.
        Collections.sort(result, (item1, item2) -> {
            String v1 = (String) item1.getValue();
            String v2 = (String) item2.getValue();
            if (v1 != null && v2 != null) {
                return comp.compareVersions(v1.toLowerCase(), v2.toLowerCase());
            }
            return 0;
        });

        return result;
    }

    /**
     * Convenience wrapper around {@code File.listFiles()} that supports
     * optional filtering by file extension. If {@code extension} is null
     * all files are returned.
     *
     * @param path      directory path to list
     * @param extension file extension to filter on, or null for all files
     * @return array of matching File objects (or null if the path is not a directory)
     */
    private File[] listFilesWithExtension(String path, final String extension) {
        // Only the file name is lowercased, so the extension must be given in lowercase and
        // without the dot: "png" matches "A.PNG", but "PNG" matches nothing.
        if (extension != null) {
            return new File(path).listFiles(
                    (dir, name) -> name.toLowerCase().endsWith("." + extension));
        }
        return new File(path).listFiles();
    }

    // ---- Public API ----

    /**
     * Scan the project media folder and return a list of items,
     * excluding internal application files and filtering by the given extension.
     *
     * @param project    the project whose media folder to scan
     * @param filterList categories to include: "image", "audio", "video"
     * @param extension  file extension filter (may be null)
     * @return sorted list of SelectionItem entries
     */
    public List scanProjectMedia(Project project, String[] filterList, String extension) {

        // Skip internal app files: frame-, preview-, thumb-, canvas-,
        // foreground.png, backdrop.jpg, guides.dp3
        File files[] = this.listFilesWithExtension(project.getPath(), extension);
        if (files == null) {
            return this.buildItems(files, filterList);
        }

        // Prefix checks are case-sensitive, while the three fixed names match ignoring case. The
        // "thumb-" prefix also hides the video thumbnails written next to media files by
        // ProjectMediaView.thumbnailPathFor.
        List r = new ArrayList();
        for (File file : files) {
            if (file.getName().startsWith("frame-") == false &&
                    file.getName().startsWith("preview-") == false &&
                    file.getName().startsWith("thumb-") == false &&
                    file.getName().startsWith("canvas-") == false &&
                    file.getName().compareToIgnoreCase("foreground.png") != 0 &&
                    file.getName().compareToIgnoreCase("backdrop.jpg") != 0 &&
                    file.getName().compareToIgnoreCase("guides.dp3") != 0) {
                r.add(file);
            }
        }

        File[] filteredFiles = (File[]) r.toArray(new File[0]);
        return this.buildItems(filteredFiles, filterList);
    }

    /**
     * Scan an arbitrary folder path for media files, filtered by extension.
     * Unlike {@link #scanProjectMedia}, no internal-file filtering is applied.
     *
     * @param path       directory path to scan
     * @param filterList categories to include: "image", "audio", "video"
     * @param extension  file extension filter (may be null)
     * @return sorted list of SelectionItem entries
     */
    public List scanFolder(String path, String[] filterList, String extension) {
        // Project files are not excluded here. A null listing is passed straight on and becomes an
        // empty list.
        File files[] = this.listFilesWithExtension(path, extension);
        return this.buildItems(files, filterList);
    }
}
