/*
 * Keeps one shared, lazily built list of projects found as folders under the app's projects
 * folder. After a reload the placeholder without a location is always first. getProjects and add
 * fill the list through reload on first use, and reload, add and delete change it under the
 * instance lock. delete or setDirty mark the list dirty until the next reload. Deleted folders are
 * moved, not erased; checkRecentlyDeletedFolder later erases entries by their modification time,
 * which delete resets to the moment of deletion.
 */
package app.project;

import app.core.DebugLog;
import app.core.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The project library: every "<name>.stopmotion" folder under getProjectsPath(), plus the
 * "New Movie" placeholder (a project without location). Deleted projects are moved to the
 * recently-deleted folder, which checkRecentlyDeletedFolder empties of entries older than 30 days.
 */
public class ProjectStore {

    public static final String PROJECTS_FOLDER = "Projects";
    public static final String RECENTLY_DELETED_FOLDER = "Recently Deleted";
    public static final long RECENTLY_DELETED_DAYS = 30;

    /**
     * Created on the first getInstance call, which is synchronized on the class so two threads
     * cannot make two stores.
     */
    private static ProjectStore instance;

    /**
     * Null until the first reload; getProjects hands out copies, so outside code never holds this
     * list itself.
     */
    private List<Project> projects;
    /**
     * Read and written by isDirty and setDirty without the instance lock; reload clears it.
     */
    private boolean dirty;

    public static synchronized ProjectStore getInstance() {
        if (instance == null) {
            instance = new ProjectStore();
        }
        return instance;
    }

    // MARK: - Folders

    public String getRootPath() {
        return FileManager.getInstance().getExternalFilesDirectory(null).getPath();
    }

    public String getProjectsPath() {
        File folder = new File(getRootPath(), PROJECTS_FOLDER);
        // mkdirs runs on every call so callers can rely on the folder existing; its result is
        // ignored, so the path is returned even if creation failed.
        folder.mkdirs();
        return folder.getPath();
    }

    public String getLibraryPath() {
        return getProjectsPath();
    }

    public static File getRecentlyDeletedFolder() {
        File folder = new File(getInstance().getRootPath(), RECENTLY_DELETED_FOLDER);
        folder.mkdirs();
        return folder;
    }

    /** Removes what was deleted more than RECENTLY_DELETED_DAYS ago. */
    public static void checkRecentlyDeletedFolder() {
        // The 24L makes the product a long: 30 days is 2,592,000,000 ms, which would overflow an
        // int (max 2,147,483,647).
        long limit = System.currentTimeMillis() - RECENTLY_DELETED_DAYS * 24L * 60 * 60 * 1000;
        File[] entries = getRecentlyDeletedFolder().listFiles();
        // listFiles returns null when the folder cannot be read; then nothing is removed.
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.lastModified() < limit) {
                DebugLog.logDebug("Remove deleted project " + entry.getName());
                FileManager.getInstance().deleteRecursively(entry);
            }
        }
    }

    // MARK: - Projects

    /** A new list each call (callers sort it in place), the placeholder included. */
    public synchronized List<Project> getProjects() {
        if (projects == null) {
            reload();
        }
        return new ArrayList<>(projects);
    }

    /** Re-reads the projects folder; projects already known keep their objects. */
    public synchronized void reload() {
        // On the first reload there is nothing to reuse.
        List<Project> known = projects == null ? new ArrayList<>() : projects;
        List<Project> found = new ArrayList<>();
        Project placeholder = null;
        // Reuses the existing placeholder object so callers holding it keep a valid entry; if
        // several have no location, the last one wins.
        for (Project project : known) {
            if (project.getLocation() == null) placeholder = project;
        }
        found.add(placeholder != null ? placeholder : new Project(null));
        File[] folders = new File(getProjectsPath()).listFiles();
        if (folders != null) {
            // Sorting by path makes the list alphabetical by folder name after the placeholder.
            Arrays.sort(folders);
            for (File folder : folders) {
                if (!folder.isDirectory() || !folder.getName().endsWith(Project.FOLDER_EXTENSION)) continue;
                Project project = null;
                for (Project candidate : known) {
                    // Matching is by exact path string, so an already known project keeps its
                    // object across reloads.
                    if (folder.getPath().equals(candidate.getLocation())) project = candidate;
                }
                if (project == null) project = new Project(folder.getPath());
                try {
                    // load runs for known and new projects alike; a project whose load throws is
                    // logged and left out of the list instead of failing the whole reload.
                    project.load();
                    found.add(project);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
        projects = found;
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty() {
        dirty = true;
    }

    public synchronized void add(Project project) throws Exception {
        // A null frame list is taken as not yet loaded; a load exception propagates before the
        // list is touched.
        if (project.getFrameList() == null) {
            project.load();
        }
        if (projects == null) {
            reload();
        }
        // New projects are appended at the end, not sorted in; the next reload puts them in path
        // order.
        if (!projects.contains(project)) {
            projects.add(project);
        }
    }

    public void addProject(Project project) throws Exception {
        add(project);
    }

    /** Moves the project folder at folderPath into the library under name (made unique). */
    public Project addProject(String name, String folderPath) throws Exception {
        File target = new File(Project.generateFolderPath(name));
        File source = new File(folderPath);
        // renameTo fails when, for example, source and target are on different file systems; then
        // the files are copied and the source deleted.
        if (!source.renameTo(target)) {
            FileManager.getInstance().copyFilesInDirectory(source.getPath(), target.getPath());
            FileManager.getInstance().deleteRecursively(source);
        }
        Project project = new Project(target.getPath());
        add(project);
        return project;
    }

    /** Moves the project folder into the recently-deleted folder. */
    public synchronized void delete(Project project) throws Exception {
        File folder = new File(project.getLocation());
        File deletedFolder = getRecentlyDeletedFolder();
        // A unique name keeps an earlier deleted project with the same folder name from being
        // overwritten.
        String name = FileManager.getInstance().getUniqueFileName(new File(deletedFolder, folder.getName()).getPath());
        File target = new File(deletedFolder, name);
        // On failure the exception leaves the list and the dirty flag unchanged.
        if (!folder.renameTo(target)) {
            throw new Exception("Cannot move " + folder.getName() + " to " + RECENTLY_DELETED_FOLDER);
        }
        // The age in the recently-deleted folder counts from now.
        target.setLastModified(System.currentTimeMillis());
        if (projects != null) {
            projects.remove(project);
        }
        dirty = true;
    }
}
