/*
 * Builds a grid menu of audio sources in three sections and, when one is tapped, replaces its
 * header with a list view for that source. initLayout fills the inherited sections and
 * sectionTitles lists. Each item's selection listener builds either an AudioListView for one
 * source or a MusicLibraryView, passes it the menu's current listener, and shows it through
 * setHeaderView. The listener field is read inside each onSelected call rather than when the items
 * are built, so setAudioChooserListener only has to be called before the user taps an item.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

import app.ui.dialogs.RoundedBadgeRenderer;
import app.ui.dialogs.SectionGridView;

import app.core.Localizer;

import app.project.Project;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the audio sources.
 */
public class AudioChooserMenu extends SectionGridView {

    /**
     * Keeps the project so the selection callbacks can hand it to AudioListView, which needs it
     * for recordings and project media.
     */
    public AudioChooserMenu(Context context, AttributeSet attrs, Project _project) {
        super(context,attrs);
        this.project = _project;
        this.setTitle( Localizer.localizeTitle("Audio") );
    }

    /**
     * The three lists added to sections line up by position with the three strings in
     * sectionTitles set at the end, so adding or removing a section needs a matching title change.
     */
    @Override
    protected void initLayout() {
        sections = new ArrayList<>();
       
        List<ConfigItem> section1 = new ArrayList<>();
        // One badge renderer builds every item's icon, each from a drawable and a tint color.
        RoundedBadgeRenderer badgeRenderer = new RoundedBadgeRenderer(getContext());

        final SectionGridView.ConfigItem sfxConfig = new SectionGridView.ConfigItem("itemCredits");
        sfxConfig.setTitle( "Sound Effects" );
        sfxConfig.setIcon(badgeRenderer.createIconBadge(R.drawable.ic_sfx, this.getContext().getColor(R.color.ccaSlate)));

        // On tap, the index 2 passed to AudioListView selects its bundled sound-effects loader.
        sfxConfig.selectionListener = new SectionGridView.SelectionListener() {
            @Override
            public void onSelected() {
                AudioListView view = new AudioListView(AudioChooserMenu.this.getContext(),null , project , 2 , sfxConfig.getTitle()); 
                view.setAudioChooserListener(AudioChooserMenu.this.listener);
                view.setTitle( sfxConfig.getTitle() );
                AudioChooserMenu.this.setHeaderView(view);
            }
        };
        section1.add(sfxConfig);

        final ConfigItem trilhasConfig = new ConfigItem("itemBackground");
        trilhasConfig.setTitle(  "Theme Music" );
        trilhasConfig.setIcon(badgeRenderer.createIconBadge(R.drawable.ic_music_note, this.getContext().getColor(R.color.ccaViolet)));

        // Index 1 selects the bundled theme music loader.
        trilhasConfig.selectionListener = new SectionGridView.SelectionListener() {
            @Override
            public void onSelected() {
                AudioListView view = new AudioListView(AudioChooserMenu.this.getContext(),null , project ,1 , trilhasConfig.getTitle());
                view.setAudioChooserListener(AudioChooserMenu.this.listener);
                view.setTitle( trilhasConfig.getTitle() );
                AudioChooserMenu.this.setHeaderView(view);           
            }
        };
        section1.add(trilhasConfig);

        final SectionGridView.ConfigItem recordingsConfig = new SectionGridView.ConfigItem("itemSpeach");
        recordingsConfig.setTitle(  "Recordings" );
        recordingsConfig.setIcon(badgeRenderer.createIconBadge(R.drawable.ic_recording, this.getContext().getColor(R.color.ccaYellow)));

        // Index 0 selects the project's recordings folder; the view's title is then set from this
        // item by setTitle.
        recordingsConfig.selectionListener = new SectionGridView.SelectionListener() {
            @Override
            public void onSelected() {
                AudioListView view = new AudioListView(AudioChooserMenu.this.getContext(),null , project  , 0 , sfxConfig.getTitle());
                view.setAudioChooserListener(AudioChooserMenu.this.listener);
                view.setTitle( recordingsConfig.getTitle() );
                AudioChooserMenu.this.setHeaderView(view);
            }
        };
        section1.add(recordingsConfig);

        sections.add(section1);


        // Librarys
        List<ConfigItem> section2 = new ArrayList<>();

        // Opens MusicLibraryView, which reads the device's media store instead of a project
        // folder, so no project is passed.
        final SectionGridView.ConfigItem musicLibraryConfig =  new SectionGridView.ConfigItem("itemCredits");
        musicLibraryConfig.setTitle( "Music_Library" );
        musicLibraryConfig.setIcon(badgeRenderer.createIconBadge(R.drawable.ic_music_library, this.getContext().getColor(R.color.ccaGold)));

        musicLibraryConfig.selectionListener = new SectionGridView.SelectionListener() {
            @Override
            public void onSelected() {
                MusicLibraryView view = new MusicLibraryView( AudioChooserMenu.this.getContext(),null );
                view.setAudioChooserListener(AudioChooserMenu.this.listener);
                view.setTitle( musicLibraryConfig.getTitle() );
                AudioChooserMenu.this.setHeaderView(view);
            }
        };
        section2.add(musicLibraryConfig);

        sections.add(section2);

        // File System.
        List<ConfigItem> section3 = new ArrayList<>();

        final ConfigItem sharedFolderConfig =  new ConfigItem("itemShared");
        sharedFolderConfig.setIcon(badgeRenderer.createIconBadge(R.drawable.ic_shared_folder, this.getContext().getColor(R.color.ccaMossGreen)));
        sharedFolderConfig.setTitle("Imported");
        // Index 5 makes AudioListView scan the shared folder for audio files.
        sharedFolderConfig.selectionListener = new SectionGridView.SelectionListener() {
            @Override
            public void onSelected() {
                AudioListView view = new AudioListView(AudioChooserMenu.this.getContext(),null , project, 5 , sharedFolderConfig.getTitle() );
                view.setTitle( sharedFolderConfig.getTitle() );
                view.setAudioChooserListener(AudioChooserMenu.this.listener);            
                AudioChooserMenu.this.setHeaderView( view);
            }
        };
        section3.add(sharedFolderConfig);

        final ConfigItem projectFilesConfig =  new ConfigItem("itemProject");
        projectFilesConfig.setIcon(badgeRenderer.createIconBadge(R.drawable.ic_project, this.getContext().getColor(R.color.ccaViolet)));
        projectFilesConfig.setTitle("Project Media");
        // Index 6 makes AudioListView scan the project given to this menu's constructor.
        projectFilesConfig.selectionListener = new SectionGridView.SelectionListener() {
            @Override
            public void onSelected() {
                AudioListView view = new AudioListView(AudioChooserMenu.this.getContext(),null , project, 6 , projectFilesConfig.getTitle() );
                view.setTitle( projectFilesConfig.getTitle() );
                view.setAudioChooserListener(AudioChooserMenu.this.listener);            
                AudioChooserMenu.this.setHeaderView( view);
            }
        };
        section3.add(projectFilesConfig);


        sections.add(section3);


        // Titles for the three sections, in the same order they were added above.
        sectionTitles = Arrays.asList("Audio", "Library", "Media");
    }

    /**
     * Each list view opened after this call receives this listener; views already shown keep the
     * listener they were given when built.
     */
    public void setAudioChooserListener(BaseAudioPickerView.AudioSelectionListener listener ) {
        this.listener = listener;
    }
    
    /**
     * Listener to manage the selection of an audio.
     **/
    protected BaseAudioPickerView.AudioSelectionListener listener;

    /**
     * Current project.
     * */
    private Project project;
}
