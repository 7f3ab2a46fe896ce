/*
 * Runs the project home screen, where the user browses, sorts and opens stop motion projects,
 * imports new ones and reaches learning content. Three tabs (Recent, All, Learn) share one project
 * grid and persist the chosen tab and sort order in PreferenceStore, so onResume can restore them.
 * Popover menus drive sorting, importing and per-project actions such as play, share, rename,
 * duplicate and delete. Long-running imports and duplications are tracked through the single
 * activeWorker field, which onStop cancels. Opening a project hands it to the frame editor through
 * SessionStore rather than through the Intent.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import content.LoginRedirectHandler;
import template.TemplateInfo;

import app.share.PlayTarget;
import app.share.SaveTarget;
import app.share.MediaShareAction;
import app.share.ShareTarget;
import app.share.ShareView;

import app.store.StoreManager;
import app.store.StoreView;

import app.importer.VideoImportController;

import app.core.FileManager;
import app.core.LocalBroadcaster;
import app.core.ScreenSizes;
import app.core.Cancellable;
import app.core.DeviceInfo;
import app.core.AppUtils;
import app.core.FeedbackHelper;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.WordMasker;
import app.core.PreferenceStore;
import app.core.SessionStore;
import app.core.AppRater;

import app.project.Project;
import app.project.ProjectStore;

import popover.PopoverMenu;
import popover.PopoverMenuItem;

import popover.PopoverView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import app.render.RenderFormat;
import app.render.RenderRequest;
import app.render.RenderTask;

import app.settings.SettingsScreen;

import tips.TipGuide;

import analytics.AnalyticsTracker;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import app.ui.dialogs.MediaPickerActivity;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.CATextButton;
import com.welvilin.stopmotionstudio.ui.CAWebView;
import app.ui.dialogs.ResizableDialogView;
import app.ui.dialogs.WideScreenController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds on MediaPickerActivity; both result launchers are field initializers, so they are
 * registered during construction, before the activity starts, as the Activity Result API requires.
 */
public class CAProjectExplorerActivity extends MediaPickerActivity {
    /**
     * Shared by all tabs: Recent caps it at 6 items with a fixed sort, All lifts the cap and
     * applies the stored sort, Learn hides its container.
     */
    private CAProjectGridView gridView;

    // Tab buttons
    private View recentTab;
    private View allTab;
    private View learnTab;
    /**
     * Purchase banner, hidden at creation when no purchase is needed, or later when a purchase
     * broadcast arrives.
     */
    private View upgradeView;

    /**
     * Holds only the most recently started import or duplicate job; starting another job
     * overwrites the reference without cancelling the earlier one. onStop cancels whatever is held
     * and then clears it.
     */
    private Cancellable activeWorker;

    // ── Activity Result Launchers ─────────────────────────────────────────────────

    private void reportError(Exception e, int code) {
        // Every failure path in this screen funnels through here with its own numeric code, e.g.
        // 1580 for a project that fails to load and 794/805 for video import.
        AppUtils.showError(this, e, "CAProjectExplorer", code);
    }

    /**
     * A null URI means the user closed the picker without choosing a video; that case is only
     * logged.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) importFromPicker(uri);
                else { DebugLog.logf("PhotoPicker", "No media selected"); }
            });

    /**
     * Cancelled pickers, missing result data and a null data URI all end silently; only a concrete
     * URI goes on to importProjectFromUri.
     */
    private final ActivityResultLauncher<Intent> fileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) importProjectFromUri(uri);
                }
            });

    // ── Lifecycle ─────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.log("CAProjectExplorerActivity - onCreate");

        // Fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.activity_project_browser);

        ViewGroup root = findViewById(R.id.project_browser_root);
        Localizer.localizeViews(root);

        gridView = findViewById(R.id.grid);
        // A project with a null directory gets no long-press menu; tapping it still goes to
        // openProject, which then creates a brand-new project instead of opening one.
        gridView.setProjectGridListener(new CAProjectGridView.ProjectGridListener() {
            @Override
            public void onProjectLongClicked(Project project, View view) {
                if (project.getProjectDir() != null) {
                    showProjectMenu(project, view);
                }
            }

            @Override
            public void onProjectClicked(Project project) {
                openProject(project);
            }
        });

        findViewById(R.id.project_browser_sort_selection).setOnClickListener(this::showSortMenu);
        findViewById(R.id.project_browser_sort_direction).setOnClickListener(this::toggleSortDirection);
        findViewById(R.id.project_browser_settings).setOnClickListener((view) -> openSettings());

        recentTab = findViewById(R.id.project_browser_recent);
        recentTab.setOnClickListener((view) -> showRecentProjects());

        allTab = findViewById(R.id.project_browser_all);
        allTab.setOnClickListener((view) -> showAllProjects());

        learnTab = findViewById(R.id.project_browser_learn);
        learnTab.setOnClickListener((view) -> showLearn());

        // The "show all" link on the Recent tab behaves exactly like tapping the All tab.
        findViewById(R.id.project_browser_recent_show_all).setOnClickListener((view) -> showAllProjects());

        upgradeView = findViewById(R.id.project_browser_upgrade);
        // The purchase observer is registered only while a purchase is still needed; onDestroy
        // removes it via removeObservers.
        if (!StoreManager.getInstance().needsPurchase()) {
            upgradeView.setVisibility(View.GONE);
        } else {
            upgradeView.setOnClickListener((view) -> openStore());

            LocalBroadcaster.addObserver(this, this, "NotificationItemPurchased", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // needsPurchase is checked again because the broadcast may concern another
                    // item. Rebuilding the templates drops the buy card and switches the welcome
                    // card colour.
                    if (!StoreManager.getInstance().needsPurchase()) {
                        upgradeView.setVisibility(View.GONE);
                        showTemplates();
                    }
                }
            });
        }


        if (getIntent() != null) {
            Uri data = getIntent().getData();
            // URIs whose path contains the login redirect segment go to LoginRedirectHandler. The
            // same URI still reaches the import block below, but importProjectFromUri only acts on
            // content: and file: schemes, beyond logging an analytics event.
            if (data != null && data.getPath() != null && data.getPath().contains("skoletube/login")) {
                LoginRedirectHandler loginRedirectHandler = new LoginRedirectHandler();
                loginRedirectHandler.handle(data);
            }
        }
        // Import project from Intent
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                // The data is cleared before importing so that later reads of getIntent() in this
                // activity no longer see the URI.
                getIntent().setData(null);
                try {
                    DebugLog.log("Import data");
                    importProjectFromUri(uri);
                } catch (Exception e) {
                    // An exception here ends onCreate early, skipping the purchase check, welcome
                    // screen, rating prompt, storage check and learn content below.
                    return;
                }
            }
        }

        // Check purchases
        String checkForPurchaseKey = "isCheckedForPurchases_" + DeviceInfo.getDeviceId(this);
        if (!PreferenceStore.getInstance().contains(checkForPurchaseKey)) {
            PreferenceStore.getInstance().putBoolean(checkForPurchaseKey, true);
            StoreManager.getInstance().onStop();
        }

        // The welcome screen is started at most once; the flag is written right after
        // startActivity, and REORDER_TO_FRONT reuses an existing welcome activity in the task.
        if (!PreferenceStore.getInstance().contains("isWelcomeShown")) {
            Intent welcomeIntent = new Intent(CAProjectExplorerActivity.this, CAWelcomeActivity.class);
            welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(welcomeIntent);
            PreferenceStore.getInstance().putBoolean("isWelcomeShown", true);
        }

        // A failing rating prompt is logged and reported but does not stop the rest of onCreate.
        try {
            AppRater.showRatingPromptIfNeeded(this);
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
            AnalyticsTracker.getInstance()
                    .reportError("CAProjectExplorer", e);
        }
        // The boolean result is ignored here, unlike in share, play and duplicate, where a false
        // result aborts the action.
        FileManager.checkStorageSpace(this, false);
        // Builds the template cards and the whole Learn tab; onCreate is its only caller shown,
        // which matters because the method appends views without clearing them.
        loadLearnContent();

        DebugLog.log("Exit - onCreate");
    }

    @Override
    protected void finalize() throws Throwable {
        DebugLog.log("CAProjectExplorer will be finalized.");
        super.finalize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("CAProjectExplorer will be destroyed.");

        // Unregisters the purchase observer added in onCreate with this activity as owner.
        LocalBroadcaster.removeObservers(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("CAProjectExplorer onResume.");

        // A changed project store re-reads the projects folder before the tab is restored, so the
        // grid shows the current projects.
        if (ProjectStore.getInstance().isDirty()) {
            ProjectStore.getInstance().reload();
        }

        // Restore last view
        int view = PreferenceStore.getInstance().getInt("projectBrowserLastView", 0);
        switch (view) {
            case 1: showAllProjects(); break;
            case 2: showLearn(); break;
            default: showRecentProjects(); break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("CAProjectExplorer will be stopped.");
        // Exceptions from cancelling are logged only. The field is cleared either way, so a later
        // onStop will not cancel the same job twice.
        if (activeWorker != null) {
            try {
                activeWorker.onCancel();
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        activeWorker = null;
    }

    // ── Tab navigation ────────────────────────────────────────────────────────────

    private void showRecentProjects() {
        // Exactly one of the three tab views is selected at a time; every show method sets all
        // three.
        recentTab.setSelected(true);
        allTab.setSelected(false);
        learnTab.setSelected(false);

        findViewById(R.id.project_browser_learn_content_view).setVisibility(View.GONE);
        findViewById(R.id.project_browser_project_grid_view2).setVisibility(View.VISIBLE);
        findViewById(R.id.project_browser_template_grid).setVisibility(View.VISIBLE);
        findViewById(R.id.project_browser_recent_label).setVisibility(View.VISIBLE);
        findViewById(R.id.project_browser_all_label).setVisibility(View.GONE);

        View recentShowAll = findViewById(R.id.project_browser_recent_show_all);
        // The link appears only when the grid cap below would hide projects: with 7 projects it is
        // shown, with 6 or fewer it is hidden.
        if (ProjectStore.getInstance().getProjects().size() > 6) {
            recentShowAll.setVisibility(View.VISIBLE);
        } else {
            recentShowAll.setVisibility(View.GONE);
        }

        gridView.setMaxiumProjects(6);
        // Recent always sorts by modification date with the same true flag applySort uses for
        // descending, so the newest edits come first. It bypasses applySort, so the stored sort
        // preference is left untouched for the All tab.
        gridView.setSortOrder(CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate, true);
        PreferenceStore.getInstance().putInt("projectBrowserLastView", 0);
    }

    private void showAllProjects() {
        recentTab.setSelected(false);
        allTab.setSelected(true);
        learnTab.setSelected(false);

        findViewById(R.id.project_browser_learn_content_view).setVisibility(View.GONE);
        findViewById(R.id.project_browser_project_grid_view2).setVisibility(View.VISIBLE);
        // The All tab hides the template cards and the "recent" label that only the Recent tab
        // uses.
        findViewById(R.id.project_browser_template_grid).setVisibility(View.GONE);
        findViewById(R.id.project_browser_recent_label).setVisibility(View.GONE);

        findViewById(R.id.project_browser_all_label).setVisibility(View.VISIBLE);
        findViewById(R.id.project_browser_recent_show_all).setVisibility(View.GONE);

        // Passes -1 where Recent passes 6.
        gridView.setMaxiumProjects(-1);
        // Going through restoreSortOrder also refreshes the sort label and direction icon, which
        // the Recent tab leaves as they were.
        restoreSortOrder();
        PreferenceStore.getInstance().putInt("projectBrowserLastView", 1);
    }

    private void showLearn() {
        recentTab.setSelected(false);
        allTab.setSelected(false);
        learnTab.setSelected(true);

        findViewById(R.id.project_browser_learn_content_view).setVisibility(View.VISIBLE);
        // Learn hides the project grid container; the learn content was already built once in
        // onCreate, so this only toggles visibility.
        findViewById(R.id.project_browser_project_grid_view2).setVisibility(View.GONE);
        PreferenceStore.getInstance().putInt("projectBrowserLastView", 2);
    }

    // ── Sort ──────────────────────────────────────────────────────────────────────

    private void restoreSortOrder() {
        // The stored value is an enum ordinal and defaults to Modify Date. It must stay within
        // values().length, or the array lookup throws ArrayIndexOutOfBoundsException.
        CAProjectGridView.CAProjectCollectionOrder order = CAProjectGridView.CAProjectCollectionOrder.values()[
                PreferenceStore.getInstance().getInt("project_grid_sort_order",
                        CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate.ordinal())];
        // Direction defaults to ascending (false) when nothing is stored yet.
        boolean desc = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending", false);
        applySort(order, desc);
    }

    /**
     * Changes only the sort field; the stored direction is kept. E.g. "Frames, descending" becomes
     * "Name, descending".
     */
    private void sortBy(CAProjectGridView.CAProjectCollectionOrder order) {
        boolean desc = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending", false);
        applySort(order, desc);
    }

    /**
     * Applies every sort change: it persists both preferences, swaps the direction icon, relabels
     * the sort button and re-sorts the grid, so the UI and preferences cannot drift apart.
     */
    private void applySort(CAProjectGridView.CAProjectCollectionOrder order, Boolean desc) {
        PreferenceStore.getInstance().putInt("project_grid_sort_order", order.ordinal());
        PreferenceStore.getInstance().putBoolean("project_grid_sort_order_descending", desc);

        CAImageButton dirBtn = findViewById(R.id.project_browser_sort_direction);
        dirBtn.setImageResource(desc ? R.drawable.ic_sort_descending : R.drawable.ic_sort_ascending);

        CATextButton label = findViewById(R.id.project_browser_sort_selection);
        // Each of the five orders has its own localized label.
        switch (order) {
            case CAProjectCollectionOrderName:       label.setText(Localizer.localize("Name"));          break;
            case CAProjectCollectionOrderCreatedDate: label.setText(Localizer.localize("Date Created"));  break;
            case CAProjectCollectionOrderModifyDate:  label.setText(Localizer.localize("Date Modified")); break;
            case CAProjectCollectionOrderFrames:      label.setText(Localizer.localize("Frames"));        break;
            case CAProjectCollectionOrderDuration:    label.setText(Localizer.localize("Duration"));      break;
        }
        gridView.setSortOrder(order, desc);
    }

    /**
     * Builds a five-entry menu whose order (Name, Modified, Created, Duration, Frames) differs
     * from the label switch in applySort. Only the entry matching the stored order is checked.
     */
    private void showSortMenu(View btn) {
        CATextButton sortButton = (CATextButton) btn;

        List<PopoverMenuItem> items = new ArrayList<>();
        CAProjectGridView.CAProjectCollectionOrder[] values = CAProjectGridView.CAProjectCollectionOrder.values();
        int ordinal = PreferenceStore.getInstance().getInt("project_grid_sort_order",
                CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate.ordinal());
        CAProjectGridView.CAProjectCollectionOrder current = values[ordinal];

        PopoverMenuItem nameItem = new PopoverMenuItem(Localizer.localizeText("Name"), R.drawable.ic_check, () -> {
            sortBy(CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderName);
        });
        items.add(nameItem);
        nameItem.setChecked(current == CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderName);

        PopoverMenuItem modItem = new PopoverMenuItem(Localizer.localizeText("Date Modified"), R.drawable.ic_check, () -> {
            sortBy(CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate);
        });
        items.add(modItem);
        modItem.setChecked(current == CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate);

        PopoverMenuItem createItem = new PopoverMenuItem(Localizer.localizeText("Date Created"), R.drawable.ic_check, () -> {
            sortBy(CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderCreatedDate);
        });
        items.add(createItem);
        createItem.setChecked(current == CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderCreatedDate);

        PopoverMenuItem durItem = new PopoverMenuItem(Localizer.localizeText("Duration"), R.drawable.ic_check, () -> {
            sortBy(CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderDuration);
        });
        items.add(durItem);
        durItem.setChecked(current == CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderDuration);

        PopoverMenuItem framesItem = new PopoverMenuItem(Localizer.localizeText("Frames"), R.drawable.ic_check, () -> {
            sortBy(CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderFrames);
        });
        items.add(framesItem);
        framesItem.setChecked(current == CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderFrames);

        // The menu is anchored to the button's rectangle inside the root layout.
        RelativeLayout rootLayout = findViewById(R.id.project_browser_root);
        PopoverMenu popoverMenu = new PopoverMenu(this, items);
        popoverMenu.setContentSizeForViewInPopover(popoverMenu.getContentSizeForViewInPopover());
        popoverMenu.show(rootLayout, PopoverView.getAnchorRect(btn), 15, true);
        // Only the dismiss callback matters: it removes the pressed look the button gets at the
        // end of this method.
        popoverMenu.setDelegate(new PopoverView.PopoverDelegate() {
            @Override
            public void onPopoverDismissed(PopoverView popover) {
                sortButton.setSelected(false);
            }
            @Override
            public void onPopoverWillDismiss(PopoverView popover) { }
            @Override
            public void onPopoverWillShow(PopoverView popover) { }
            @Override
            public void onPopoverShown(PopoverView popover) { }
        });
        sortButton.setSelected(true);
    }

    /**
     * Keeps the field and flips the direction. E.g. stored "Name" with descending false becomes
     * Name with descending true, and the icon switches to the descending image.
     */
    private void toggleSortDirection(View ignored) {
        boolean desc = PreferenceStore.getInstance().getBoolean("project_grid_sort_order_descending", false);
        CAProjectGridView.CAProjectCollectionOrder current = CAProjectGridView.CAProjectCollectionOrder.values()[
                PreferenceStore.getInstance().getInt("project_grid_sort_order",
                        CAProjectGridView.CAProjectCollectionOrder.CAProjectCollectionOrderModifyDate.ordinal())];
        applySort(current, !desc);
    }

    // ── Import / Create ───────────────────────────────────────────────────────────

    public void onImportButtonOnClick(View btn) {
        CAImageButton importButton = (CAImageButton) btn;

        // Two choices: building a project from a video through the media picker, or importing a
        // project file through the document picker.
        List<PopoverMenuItem> items = new ArrayList<>();
        items.add(new PopoverMenuItem(Localizer.localizeText("Create Project from Video"),
                R.drawable.ic_goodyear, this::onCreateFromVideo));
        items.add(new PopoverMenuItem(Localizer.localizeText("Import Project"),
                R.drawable.ic_sphere, this::onImportProject));

        RelativeLayout rootLayout = findViewById(R.id.project_browser_root);
        PopoverMenu popoverMenu = new PopoverMenu(this, items);
        popoverMenu.setContentSizeForViewInPopover(popoverMenu.getContentSizeForViewInPopover());
        popoverMenu.show(rootLayout, PopoverView.getAnchorRect(btn), 15, true);
        popoverMenu.setDelegate(new PopoverView.PopoverDelegate() {
            @Override
            public void onPopoverDismissed(PopoverView popover) {
                // Undoes the setSelected(true) applied once the menu is shown.
                importButton.setSelected(false);
            }
            @Override
            public void onPopoverWillDismiss(PopoverView popover) { }
            @Override
            public void onPopoverWillShow(PopoverView popover) { }
            @Override
            public void onPopoverShown(PopoverView popover) { }
        });
        importButton.setSelected(true);
    }

    private void onCreateFromVideo() { launchMediaPicker(); }

    private void onImportProject() { launchFileImport(); }

    // ── Photo Picker ──────────────────────────────────────────────────────────────

    private void launchMediaPicker() {
        // Video-to-project requires the feature pack; without it the store is shown and no picker
        // opens.
        if (!StoreManager.getInstance().isFeaturePackPurchased()) {
         StoreView.showStore(CAProjectExplorerActivity.this);

        } else {
            // Restricts the system picker to videos; the chosen URI comes back through
            // photoPickerLauncher to importFromPicker.
            photoPickerLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
        }

    }

    /**
     * Imports a video as a new project in three steps. It builds a temporary project in a uniquely
     * named cache folder, lets VideoImportController extract the frames into it, and then moves
     * the finished project into the projects folder before opening it. The outer try covers only
     * the setup; the listener runs later, so it needs its own try.
     */
    private void importFromPicker(Uri uri) {
        try {
            // Create a temp folder.
            File importFolder = FileManager.getInstance()
                    .getCacheSubdirectory(String.format(Locale.US, "import-%s", AppUtils.generateUuid()));

            // Create a new temp project.
            Project importProject = new Project(importFolder.getPath());

            importProject.create();

            // Create a frame importer.
            VideoImportController importer = new VideoImportController(this, importProject);
            // Registered as the active worker so that leaving the screen cancels a running
            // extraction.
            activeWorker = importer;

            // Configure the import complete action.
            importer.setListener(frames -> {
                DebugLog.log("Got frames.");
                try {
                    // Add the frames to the temp project.
                    List<Integer> frameTags = new ArrayList<>();
                    for (int i = 0; i < frames.size(); i++) {
                        frameTags.add(i);
                    }
                    importProject.getFrameList().reorderFrames(frames, frameTags);
                    // The project must be saved before it is moved, so that the moved folder
                    // contains the frame list.
                    importProject.save();

                    // Move the temp project to project folder.
                    String projectPath = Project.generateFolderPath(null);
                    FileManager.getInstance().moveProject(importFolder.getPath(), projectPath);
                    // File.delete only removes an empty directory, so a failure here is logged and
                    // the import still goes on.
                    boolean ok = importFolder.delete();
                    if (!ok) {
                        DebugLog.log("Error deleting temp folder.");
                    }

                    // Open the project.
                    Project project = new Project(projectPath);
                    project.load();

                    // The project is added to the store before opening, so the grid knows about it
                    // when this screen resumes.
                    ProjectStore.getInstance().add(project);
                    openProject(project);

                } catch (Exception e) {
                    DebugLog.logException(e);
                    // Code 794 marks failures while finishing the import; 805 below marks failures
                    // while setting it up.
                    reportError(e, 794);
                    AnalyticsTracker.getInstance().reportError("CAProjectExplorer", e);
                }
            });

            // Import.
            importer.importVideo(uri);

        } catch (Exception e) {
            DebugLog.logException(e);
            reportError(e, 805);
            AnalyticsTracker.getInstance().reportError("CAProjectExplorer", e);
        }
    }

    // ── File Import ───────────────────────────────────────────────────────────────

    private void launchFileImport() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // The title extra carries the expected project file pattern for the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "*.stopmotionmobile");
        fileLauncher.launch(intent);
    }

    /**
     * Entry point shared by the file picker and launch intents. Any scheme other than content: or
     * file: returns without a message, after only the analytics event.
     */
    private void importProjectFromUri(Uri uri) {
        AnalyticsTracker.getInstance().logEvent("import_project_from_uri");
        String scheme = uri.getScheme();

        if ("content".equals(scheme) || "file".equals(scheme)) {
            try {
                androidx.documentfile.provider.DocumentFile documentInfo = androidx.documentfile.provider.DocumentFile.fromSingleUri(CAProjectExplorerActivity.this, uri);
                // Stays "unknown" only when DocumentFile cannot wrap the URI at all.
                String fileName = "unknown";

                if (documentInfo != null) {
                    fileName = documentInfo.getName();
                }

                DebugLog.log("Display Name: " + fileName);

                // The resolver reports no type for a file: URI, so its content is left to the importer.
                String type = "file".equals(scheme) ? "application/octet-stream" : getContentResolver().getType(uri);
                // A content URI with no type fails with code 727. Any type other than
                // application/octet-stream fails with code 781, e.g. a file reported as
                // application/zip.
                if (type == null) {
                    AppUtils.showMessageWithDetails(this, Localizer.localizeText("Unknown file format. Select a Stop Motion Studio project file."),
                            "CAProjectExplorer", 727, CAAlertView.AlertViewType.CAAlertViewTypeError);
                    return;
                } else if (!type.equals("application/octet-stream")) {
                    AppUtils.showMessageWithDetails(this, Localizer.localizeText("Unknown file format. Select a Stop Motion Studio project file."),
                            "CAProjectExplorer", 781, CAAlertView.AlertViewType.CAAlertViewTypeError);
                    return;
                }

                // The display name goes to the task; once the project is imported, the grid is
                // refreshed through onProjectAdded.
                ImportProjectTask importProjectTask = new ImportProjectTask(this, fileName);
                importProjectTask.setListener(new ImportProjectTask.ImportListener() {
                    @Override
                    public void onProjectImported(Uri uri) {
                        gridView.onProjectAdded(null);
                    }
                });

                // execute returns the Cancellable that onStop will cancel if the user leaves
                // during the import.
                activeWorker = importProjectTask.execute(uri);

            } catch (Exception e) {
                DebugLog.logException(e);
                reportError(e, 506);
                AnalyticsTracker.getInstance().reportError("CAProjectExplorer", e);
            }
        }
    }

    // ── Project menu ──────────────────────────────────────────────────────────────

    private void showProjectMenu(Project project, View projectView) {
        // Builds the long-press menu for one project. The project is loaded first, because the
        // frame count decides which entries are enabled; if loading fails, code 1580 is reported
        // and no menu appears.
        List<PopoverMenuItem> items = new ArrayList<>();

        try {
            project.load();
        } catch (Exception e) {
            reportError(e, 1580);
            return;
        }

        // Play, Save and Share need at least 2 frames: a 1-frame project shows them disabled.
        // Rename, Duplicate and Delete are always enabled.
        boolean hasFrames = project.getFrameCount() >= 2;

        PopoverMenuItem playItem = new PopoverMenuItem(Localizer.localizeText("Play"), R.drawable.ic_into, () -> playProject(project));
        playItem.setEnabled(hasFrames);
        items.add(playItem);

        PopoverMenuItem saveItem = new PopoverMenuItem(Localizer.localizeText("Save as"), R.drawable.ic_select, () -> saveAs(project));
        saveItem.setEnabled(hasFrames);
        items.add(saveItem);

        PopoverMenuItem shareItem = new PopoverMenuItem(Localizer.localizeText("Share"), R.drawable.ic_share, () -> share(project));
        shareItem.setEnabled(hasFrames);
        items.add(shareItem);

        items.add(new PopoverMenuItem(Localizer.localizeText("Rename"), R.drawable.ic_edit, () -> renameProject(project)));
        items.add(new PopoverMenuItem(Localizer.localizeText("Duplicate"), R.drawable.ic_duplicate, () -> duplicateProject(project)));
        items.add(new PopoverMenuItem(Localizer.localizeText("Delete"), R.drawable.ic_delete, () -> confirmDelete(project)));

        RelativeLayout rootLayout = findViewById(R.id.project_browser_root);
        PopoverMenu popoverMenu = new PopoverMenu(this, items);
        popoverMenu.setContentSizeForViewInPopover(popoverMenu.getContentSizeForViewInPopover());
        popoverMenu.show(rootLayout, PopoverView.getAnchorRect(projectView), 15, true);
        popoverMenu.setDelegate(new PopoverView.PopoverDelegate() {
            @Override
            public void onPopoverDismissed(PopoverView popover) {
                // Clears the grid highlight that is set on the project just after the menu is
                // shown.
                gridView.setSelectedProject(null);
            }
            @Override
            public void onPopoverWillDismiss(PopoverView popover) { }
            @Override
            public void onPopoverWillShow(PopoverView popover) { }
            @Override
            public void onPopoverShown(PopoverView popover) { }
        });
        gridView.setSelectedProject(project);
    }

    // ── Navigation ────────────────────────────────────────────────────────────────

    public void openStore() { StoreView.showStore(CAProjectExplorerActivity.this); }

    public void openProject(Project project) {
        try {
            // A null project or one without a directory stands for "new project": a fresh one is
            // created, added to the store, and the analytics event records the project count after
            // the addition.
            if (project == null || project.getProjectDir() == null) {
                project = new Project(null);
                project.create();
                ProjectStore.getInstance().add(project);
                AnalyticsTracker.getInstance().logEvent("new_project", ProjectStore.getInstance().getProjects().size());
            }

            DebugLog.log("Open project.");
            // The frame editor receives the project through SessionStore under the key
            // "CAProject", not as an Intent extra.
            SessionStore.getInstance().put("CAProject", project);

            Intent intent = new Intent(this, CAFrameEditorActivity.class);
            // REORDER_TO_FRONT brings an editor instance that already exists in the task forward
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            reportError(e, 1580);
        }
    }

    /**
     * Share and Save differ only in the ShareTarget passed to showShareTarget.
     */
    private void share(Project project) {
        showShareTarget(project, new MediaShareAction());
    }

    private void saveAs(Project project) {
        showShareTarget(project, new SaveTarget());
    }

    /**
     * Checks storage first, then reloads the project; either failure stops the action before
     * ShareView is created.
     */
    private void showShareTarget(Project project, ShareTarget shareTarget) {
        if (!FileManager.checkStorageSpace(this, true)) {
            return;
        }
        try {
            project.load();
        } catch (Exception e) {
            reportError(e, 1580);
            return;
        }

        ShareView shareView = new ShareView(this, null);
        shareView.showShare(project, shareTarget);
    }

    private void openSettings() {
        // The settings screen is hosted inside a WideScreenController dialog.
        SettingsScreen viewController = new SettingsScreen(this, null);

        ResizableDialogView settingsDialog = new WideScreenController(this, null, viewController);
        settingsDialog.tag = "CAProjectExplorerActivity 363";
        settingsDialog.show();
    }

    /**
     * Learn items with a web URL open inside the app's CAWebView activity.
     */
    private void openWeb(String url) {
        Intent intent = new Intent(this, CAWebView.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void playMovie(String url) {
        // The language code is taken from the localized form of "/en/" with its slashes removed.
        // If that string localizes to "/de/", then "intro.mp4" gives the subtitle URL
        // "intro/de.srt".
        String language = Localizer.localize("/en/").replace("/", "");
        // String.replace substitutes every ".mp4" in the URL, not only a trailing extension.
        String ccURL = url.replace(".mp4", "/" + language + ".srt");

        Intent intent = new Intent(this, CAMovieViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("ccURL", ccURL);
        startActivity(intent);
    }

    private void openHelp() {
        AnalyticsTracker.getInstance().logEvent("open_help");
        FeedbackHelper.openHelp(this);
    }

    /**
     * Shows a one-line text field pre-filled with the current name; the rename happens only in the
     * positive button handler.
     */
    public void renameProject(Project project) {
        CAAlertView alertView = new CAAlertView(this);
        alertView.setTitle(Localizer.localize("Rename"));
        alertView.setMessage(Localizer.localize("Enter a new name for your project."));

        FrameLayout container = new FrameLayout(this);

        EditText input = new EditText(this);
        input.setMaxLines(1);
        input.setSingleLine(true);
        input.setText(project.getName());
        input.setBackgroundColor(getColor(R.color.white));
        input.setTextColor(getColor(R.color.textnormal));
        container.addView(input);
        input.setPadding(DeviceInfo.dp(15), DeviceInfo.dp(5), DeviceInfo.dp(15), DeviceInfo.dp(5));
        container.setPadding(DeviceInfo.dp(20), DeviceInfo.dp(5), DeviceInfo.dp(20), DeviceInfo.dp(5));
        alertView.setCustomView(container);

        alertView.setPositiveButton(Localizer.localizeText("Rename"), (dialogInterface, i) -> {
            String newNameRaw = input.getText().toString();
            // An empty name or one identical to the current name closes the dialog without
            // changes.
            if (newNameRaw.isEmpty() || newNameRaw.compareTo(project.getName()) == 0) return;

            WordMasker validate = new WordMasker(CAProjectExplorerActivity.this);
            // The raw input is first passed through WordMasker, then through makeSafeName, then
            // through getUniqueFileName, so the final name can differ from what was typed.
            String newName = validate.maskWords(newNameRaw);
            newName = FileManager.getInstance().getUniqueFileName(FileManager.getInstance().makeSafeName(newName));

            boolean success;
            try {
                success = project.renameTo(newName);
            } catch (Exception e) {
                reportError(e, 750);
                return;
            }

            // renameTo returning false shows the duplicate-name warning and resets the field to
            // the stored name; an exception reports code 750 instead.
            if (!success) {
                AppUtils.showMessage(CAProjectExplorerActivity.this, Localizer.localizeText("A project with the same name already exists. Please provide a different name."),
                        CAAlertView.AlertViewType.CAAlertViewTypWarning);
                input.setText(project.getName());
            } else {
                gridView.notifyProjectChanged(project);
            }
        });
        alertView.setNegativeButton(Localizer.localizeText("Cancel"), (dialogInterface, i) -> {

        });

        alertView.show();
        // The event is logged when the dialog is shown, whether or not the user goes on to rename.
        AnalyticsTracker.getInstance().logEvent("rename_project");
    }

    public void confirmDelete(Project project) {
        // Projects without a directory cannot be deleted; the method returns before any dialog
        // appears.
        if (project.getProjectDir() == null) return;

        String title = Localizer.localizeText("Delete this project?");
        String message = Localizer.localizeText("This project will be moved to your recently deleted folder.");

        CAAlertView alertController = new CAAlertView(this);
        alertController.setMessage(message);
        alertController.setTitle(title);
        alertController.setAlertType(CAAlertView.AlertViewType.CAAlertViewTypDelete);

        alertController.setPositiveButton(Localizer.localizeText("Delete"), (dialogInterface, i) -> {
            try {
                // The store performs the deletion; the grid is then told through onProjectUpdated,
                // and failures report code 1301.
                ProjectStore.getInstance().delete(project);
                AnalyticsTracker.getInstance().logEvent("delete_project");
                gridView.onProjectUpdated(project);
            } catch (Exception e) {
                reportError(e, 1301);
            }
        });
        alertController.setNegativeButton(Localizer.localizeText("Cancel"), (dialogInterface, i) -> {

        });

        alertController.show();
    }

    /**
     * Duplicates a project by running it through RenderTask with a RenderFormat whose size is
     * ScreenSizes.empty() and whose format is "stopmotionstudiomobile", rather than by copying
     * files here.
     */
    public void duplicateProject(Project project) {
        if (!FileManager.checkStorageSpace(this, true)) {
            return;
        }

        RenderFormat exportOption = new RenderFormat(
                Localizer.localizeText("Duplicate Project"),
                ScreenSizes.empty(),
                "stopmotionstudiomobile",
                "com.welvilin.stopmotion.duplicate_project");

        RenderTask exporter = new RenderTask(this, " Duplicate");
        // The finished callback only refreshes the grid; its projectDir argument is not used.
        exporter.setOnFinished(projectDir -> {
            // Update project list.
            gridView.onProjectAdded(null);
        });

        // The returned Cancellable becomes the active worker, replacing any earlier reference.
        activeWorker = exporter.start(new RenderRequest(project, exportOption));

        // Logged when the duplication starts, not when it finishes.
        AnalyticsTracker.getInstance().logEvent("duplicate_project");
    }

    /**
     * Playback renders the project as 720p MP4 through ShareView with a PlayTarget. The storage
     * check and the project load must both succeed first.
     */
    public void playProject(Project project) {
        if (!FileManager.checkStorageSpace(this, true)) {
            return;
        }
        try {
            project.load();
        } catch (Exception e) {
            reportError(e, 1580);
            return;
        }

        RenderFormat exportOption = new RenderFormat(
                Localizer.localizeText("HD - 720p"),
                ScreenSizes.hd720(),
                "mp4",
                "public.mpeg-4");

        ShareView shareView = new ShareView(this, null);
        shareView.startShare(project, new PlayTarget(), exportOption);

        AnalyticsTracker.getInstance()
                .logEvent("play_video");
    }

    // ── Templates ─────────────────────────────────────────────────────────────────

    private void showTemplates() {
        // The welcome card is always added, and its colour depends on whether a purchase is still
        // needed. The buy card is added only in that case.
        List<TemplateInfo> templates = new ArrayList<>();

        TemplateInfo welcomeInfo = new TemplateInfo();
        welcomeInfo.title = Localizer.localize("Let's Make a Movie!");
        welcomeInfo.imageName = "hero_welcome.jpg";
        welcomeInfo.action = "welcome";
        welcomeInfo.text = Localizer.localize("Create your first film with Stop Motion Studio.");
        welcomeInfo.iconResource = R.drawable.ic_sphere;
        if (StoreManager.getInstance().needsPurchase()) {
            welcomeInfo.color = "#00afd0";
        } else {
            welcomeInfo.color = "#da0cd5";
        }
        templates.add(welcomeInfo);

        if (StoreManager.getInstance().needsPurchase()) {
            TemplateInfo buyInfo = new TemplateInfo();
            buyInfo.text = Localizer.localize("store_info_featurepack");
            buyInfo.imageName = "hero_buy.jpg";
            buyInfo.action = "buy";
            buyInfo.title = Localizer.localize("store_title_featurepack");
            buyInfo.iconResource = R.drawable.ic_card;
            buyInfo.color = "#ffce5c";
            templates.add(buyInfo);
        }

        CategoryGridView templateView = new TemplateGridView(this, null, null, templates);

        ViewGroup grid = findViewById(R.id.project_browser_template_grid);
        // Old cards are removed first, so calls from the purchase broadcast replace the cards
        // instead of stacking them.
        grid.removeAllViews();
        grid.addView(templateView);
        templateView.setLearnListener(templateClickListener());
    }

    /**
     * Dispatches the template cards by action string; any other action does nothing. The plist
     * sections and tooltips use their own listeners, because their actions are URLs or topic
     * names.
     */
    private CategoryGridView.TemplateClickListener templateClickListener() {
        return templateInfo -> {
            if (templateInfo.action.equals("buy")) openStore();
            if (templateInfo.action.equals("welcome")) showWelcomeTour();
            if (templateInfo.action.equals("manual")) openHelp();
        };
    }

    /**
     * Shows a single tip page in R.id.container under the "project_quicktips" group.
     */
    private void showQuickTip(String file) {
        List<String> files = Arrays.asList(file);
        ViewGroup container = findViewById(R.id.container);
        TipGuide viewController = new TipGuide(this, null, container, "project_quicktips", files);
        viewController.build();
        viewController.show();
    }

    private void showWelcomeTour() {
        // The welcome tour always runs through these eight pages in the given order.
        List<String> files = Arrays.asList(
                "first_steps_1", "first_steps_2", "first_steps_3", "first_steps_4",
                "first_steps_5", "first_steps_6", "first_steps_7", "first_steps_8");
        ViewGroup container = findViewById(R.id.container);
        TipGuide viewController = new TipGuide(this, null, container, "first_steps", files);
        viewController.title = "first steps";
        viewController.build();
        viewController.show();
    }

    /**
     * Fills the Learn tab in order: the template cards, a Manuals card, the sections from
     * learn.plist, and finally the tooltip topics. Views are appended to the categories container
     * without clearing it.
     */
    private void loadLearnContent() {
        showTemplates();

        List<TemplateInfo> manuals = new ArrayList<>();
        TemplateInfo manualInfo = new TemplateInfo();
        manualInfo.title = Localizer.localize("Manuals");
        manualInfo.imageName = "hero_help.jpg";
        manualInfo.action = "manual";
        manualInfo.text = Localizer.localize("Need more information. Let's check the manual.");
        manualInfo.iconResource = R.drawable.ic_clap;
        manualInfo.color = "#00000000";

        manuals.add(manualInfo);

        CategoryGridView templateView = new TemplateGridView(this, null, Localizer.localize("Manuals"), manuals);

        ViewGroup cv = findViewById(R.id.project_browser_learn_categories);
        cv.addView(templateView);
        templateView.setLearnListener(templateClickListener());

        // If the asset is missing, the method returns after the Manuals card, so neither the plist
        // sections nor the tooltips are added.
        NSDictionary plistObj = FileManager.getInstance().loadDictionaryAsset("learn.plist");
        if (plistObj == null) {
            DebugLog.log("Error loading learn.plist.");
            return;
        }

        // Expected shape: a root "Items" array of sections, each a dictionary with a "Header"
        // string and its own "Items" array.
        NSArray items = (NSArray) (plistObj.get("Items"));
        if (items == null) {
            DebugLog.log("No help items found.");
            return;
        }

        for (int sectionIndex = 0; sectionIndex < items.count(); sectionIndex++) {
            NSDictionary sectionDict = (NSDictionary) items.objectAtIndex(sectionIndex);
            NSObject header = sectionDict.get("Header");
            // A section without a header gets an empty name before localization.
            String categoryName = header != null ? header.toString() : "";
            NSArray categoryItems = (NSArray) sectionDict.get("Items");

            List<TemplateInfo> infos = new ArrayList<>();
            // A section without an "Items" array adds no view at all.
            if (categoryItems != null) {
                for (int objectIndex = 0; objectIndex < categoryItems.count(); objectIndex++) {
                    NSDictionary objectDict = (NSDictionary) categoryItems.objectAtIndex(objectIndex);
                    TemplateInfo item = new TemplateInfo();

                    NSObject title = objectDict.get("Title");
                    if (title != null) item.text = Localizer.localize(title.toString());
                    NSObject image = objectDict.get("Image");
                    if (image != null) item.imageName = image.toString();
                    NSObject movieURL = objectDict.get("MovieURL");
                    if (movieURL != null) item.movieURL = movieURL.toString();
                    NSObject webURL = objectDict.get("WebURL");
                    // The web URL is stored in the action field, which the listener below prefers
                    // over the movie URL: an item with both opens the web page.
                    if (webURL != null) item.action = webURL.toString();

                    infos.add(item);
                }

                CategoryGridView sectionView = new CategoryGridView(this, null, Localizer.localize(categoryName), infos);
                cv.addView(sectionView);
                sectionView.setLearnListener(templateInfo -> {
                    // Both web pages and movies need a connection; when offline, a toast is shown
                    // and nothing opens.
                    if (!DeviceInfo.isOnline(CAProjectExplorerActivity.this)) {
                        Toast.makeText(CAProjectExplorerActivity.this, Localizer.localize("The Internet connection appears to be offline."), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (templateInfo.action != null) {
                        openWeb(templateInfo.action);
                    } else if (templateInfo.movieURL != null) {
                        playMovie(templateInfo.movieURL);
                    }
                });
            }
        }

        // Add help items from tooltip topics.
        List<TemplateInfo> tips = new ArrayList<>();
        // Each help topic name becomes a card. E.g. a topic "camera" gives the title key
        // "help_info_title_camera", the image "help_camera.jpg", and the action "camera", which is
        // later passed to showQuickTip.
        for (String name : TipGuide.getHelpTopics()) {
            TemplateInfo item = new TemplateInfo();
            item.text = Localizer.localizeText(String.format("help_info_title_%s", name));
            item.imageName = String.format("help_%s.jpg", name);
            item.action = name;
            tips.add(item);
        }

        // The tooltips section is always the last one added to the Learn tab.
        CategoryGridView sectionView = new CategoryGridView(this, null, Localizer.localize("Tooltips"), tips);
        cv.addView(sectionView);
        sectionView.setLearnListener(templateInfo -> {
            showQuickTip(templateInfo.action);
        });
    }
}
