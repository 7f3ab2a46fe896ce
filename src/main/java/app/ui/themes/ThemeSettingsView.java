/*
 * Builds the theme settings grid as three sections of badge-iconed items, each of which opens a
 * ThemeCardChooserView in the header with its own mode. Modes 0 to 6 map in order to titles,
 * credits, background, speech bubbles, colors, imported shared files and project media. The
 * listener and project are copied into a chooser only when its item is selected, not during
 * layout, so setting them after initLayout still reaches later choosers. Only the project media
 * chooser receives the project.
 */
package app.ui.themes;

import app.core.DebugLog;
import app.core.Localizer;

import app.project.Project;

import app.ui.dialogs.RoundedBadgeRenderer;
import app.ui.dialogs.SectionGridView;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import com.welvilin.stopmotionstudio.R;

public class ThemeSettingsView extends SectionGridView {
    /**
     * Passed unchanged to every chooser this view opens, and may still be null at that moment.
     */
    protected ThemeCardChooserView.ChooserListener listener;
    /**
     * Handed only to the mode 6 chooser.
     */
    private Project project;

    public ThemeSettingsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setTitle(Localizer.localize("Title and Credits"));
    }

    /**
     * Fills sections with three lists of ConfigItems and sectionTitles with one title per list, in
     * the same order, so the two must stay aligned when items or sections are added.
     */
    @Override
    protected void initLayout() {
        this.sections = new ArrayList();
        // One renderer draws every badge icon in the grid.
        RoundedBadgeRenderer roundedBadgeRenderer = new RoundedBadgeRenderer(getContext());
        ArrayList arrayList = new ArrayList();
        // Unlike the other items, this one has a null id and a title passed through Localizer.
        ConfigItem titlesItem = new ConfigItem((String) null);
        titlesItem.setTitle(Localizer.localize("Titles"));
        titlesItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_titles, getContext().getColor(R.color.badge_titles)));
        titlesItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                DebugLog.logDebug("Show titles");
                // Mode 0 lists titles, and the item's title becomes the chooser title.
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 0, titlesItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList.add(titlesItem);
        ConfigItem creditsItem = new ConfigItem("itemCredits");
        creditsItem.setTitle("Credits");
        creditsItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_theme_credits, getContext().getColor(R.color.badge_credits)));
        creditsItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                DebugLog.logDebug("Show credits");
                // Mode 1 lists credits.
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 1, creditsItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList.add(creditsItem);
        this.sections.add(arrayList);
        ArrayList arrayList2 = new ArrayList();
        ConfigItem backgroundItem = new ConfigItem("itemBackground");
        backgroundItem.setTitle("Background");
        backgroundItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_theme_background, getContext().getColor(R.color.badge_background)));
        backgroundItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                DebugLog.logDebug("Show credits");
                // Mode 2 lists backgrounds.
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 2, backgroundItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList2.add(backgroundItem);
        ConfigItem speechItem = new ConfigItem("itemSpeach");
        speechItem.setTitle("Speech Bubbles");
        speechItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_theme_speech, getContext().getColor(R.color.badge_speech)));
        speechItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                DebugLog.logDebug("Show credits");
                // Mode 3 lists speech bubbles.
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 3, speechItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList2.add(speechItem);
        ConfigItem colorsItem = new ConfigItem("itemColor");
        colorsItem.setTitle("Colors");
        colorsItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_theme_colors, getContext().getColor(R.color.badge_colors)));
        colorsItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                DebugLog.logDebug("Show credits");
                // Mode 4 lists colors, which the chooser turns into 1x1 color bitmaps.
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 4, colorsItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList2.add(colorsItem);
        this.sections.add(arrayList2);
        ArrayList arrayList3 = new ArrayList();
        ConfigItem importedItem = new ConfigItem("Imported");
        importedItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_theme_imported, getContext().getColor(R.color.badge_colors)));
        importedItem.setTitle("Imported");
        importedItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                // Mode 5 lists shared image and .dp3 files and needs no project.
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 5, importedItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList3.add(importedItem);
        ConfigItem mediaItem = new ConfigItem("Project Media");
        mediaItem.setIcon(roundedBadgeRenderer.createIconBadge(R.drawable.ic_project_media, getContext().getColor(R.color.badge_credits)));
        mediaItem.setTitle("Project Media");
        mediaItem.selectionListener = new SelectionListener() {
            @Override
            public void onSelected() {
                ThemeCardChooserView themeCardChooserView = new ThemeCardChooserView(ThemeSettingsView.this.getContext(), (AttributeSet) null, 6, mediaItem.getTitle());
                themeCardChooserView.setCAThemeCardChooserViewListener(ThemeSettingsView.this.listener);
                // The project must be in place before the chooser attaches, because its list is
                // built on attach.
                themeCardChooserView.setProject(ThemeSettingsView.this.project);
                ThemeSettingsView.this.setHeaderView(themeCardChooserView);
            }
        };
        arrayList3.add(mediaItem);
        this.sections.add(arrayList3);
        // Three titles, one for each list added above, in the same order.
        this.sectionTitles = Arrays.asList(new String[]{"Title and Credits", "Background", "Media"});
    }

    /**
     * Read at selection time, so it may be set after layout.
     */
    public void setCAThemeCardChooserViewListener(ThemeCardChooserView.ChooserListener listener) {
        this.listener = listener;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
