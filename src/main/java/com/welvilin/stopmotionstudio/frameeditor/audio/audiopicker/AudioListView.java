/*
 * Shows one category of audio clips in a flat list, chosen by an index passed to the constructor.
 * The categories are bundled sound effects or theme music read from the app's assets, recordings
 * from the project's recordings folder, or audio files found by scanning the shared folder or the
 * project. Each loader turns its source into AudioClip objects, and the constructor hands them to
 * an ArrayAdapter. Its rows start preview playback through the base class's togglePlayback and
 * pass a copy of the tapped clip to the listener. setItemPlaying stores the playing clip and
 * redraws the rows so the matching one shows a pause icon. A loader that finds nothing fills the
 * empty-state view with a message for its source.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

import app.store.StoreManager;
import app.store.StoreView;

import app.core.AppUtils;
import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;

import audio.AudioClip;

import data.DataFloat;
import data.PropertyMap;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.almenex.MediaFileScanner;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CANoMediaFoundView;
import com.welvilin.stopmotionstudio.ui.configuration.SelectionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.project.Project;

/**
 * List audio files from:
 * - Recordings.
 * - Theme music.
 * - Sound effects.
 * - Shared folder.
 * - Project media.
 */
public class AudioListView extends BaseAudioPickerView {
    
    /** Projeto origem. **/
    private Project source;

    /**
     * Clip whose row shows the pause icon; set through setItemPlaying and compared by reference in
     * getView.
     */
    private AudioClip playingItem;

    /**
     * typeIndex picks the loader: 0 recordings, 1 theme music, 2 sound effects, 5 shared folder, 6
     * project media; any other value leaves the list empty. The layout is inflated before the
     * switch because the loaders look up the empty-state view by id.
     */
    public AudioListView(Context context,AttributeSet attrs,Project source,int typeIndex,String title) {
        super(context,attrs);

        LayoutInflater.from(context).inflate(R.layout.cca_view_music_list , this );

        this.setTitle(title);
        
        this.source = source;

        List<AudioClip> audio =  new ArrayList<>();
        switch (typeIndex )
        {
            case 0:
                // Gravacoes.
                audio.addAll( getRecordings() );
                break;
            case 1:
                // Trilhas
                audio.addAll( getThemeMusic() );
                break;
            case 2:
                // Sons
                audio.addAll( getSoundEffects() );
                break;

            case 5:
                // Shared
                audio.addAll( getShared() );
                break;

            case 6:
                // project
                audio.addAll( getProjectMedia() );
                break;
        }

        ListView listView = (ListView) findViewById(R.id.caSelectAudioList);
        // The clips are copied into an array here, so the list content is fixed once built; later
        // calls only redraw rows.
        AudioItemAdapter adapter = new AudioItemAdapter(getContext(), audio.toArray( new AudioClip[ audio.size() ] )) ;
        listView.setAdapter(adapter);
    }


    /**
     * Row adapter that keeps its own array so getView can index clips directly by position.
     */
    class AudioItemAdapter extends ArrayAdapter {
        
        AudioClip[] items ;

        public AudioItemAdapter(Context context, AudioClip[] items) {
            super(context, R.layout.cca_select_audio_row  ,items );
            this.items =items;
        }

        /**
         * Lets the click lambdas in getView reach the enclosing view's listener, playingItem and
         * togglePlayback.
         */
        private AudioListView outer() {
            return AudioListView.this;
        }

        /**
         * A recycled row may arrive as view, so every label, icon and click listener is set again
         * on each call to avoid showing a previous clip's state.
         */
        @Override
        public  View getView(int position,View view,ViewGroup parent ) {
            View rowView = view;
            if ( rowView == null ) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.cca_select_audio_row, null);
            }

            AudioClip clip = this.items[position];

            TextView title = (TextView) rowView.findViewById(R.id.textName);
            title.setText(clip.getName());
            title.setOnClickListener( v-> {
                // Recordings can always be chosen; any other clip type needs the feature pack, and
                // without it the store screen opens instead of notifying the listener.
                if ( ( clip.getType() == AudioClip.ClipType.Recording  )|| StoreManager.getInstance().isFeaturePackPurchased() ) {
                    if (outer().listener != null) {
                        // The listener gets a new AudioClip copying name, type, duration, source
                        // path, uri and enabled flag, not the row's own object.
                        final AudioClip audio = new AudioClip(clip.getName(),null,0 , clip.getType() );
                        audio.setDuration( clip.getDuration());
                        audio.setSourcePath(clip.getSourcePath());
                        audio.setUri(clip.getUri());
                        audio.enabled = clip.enabled;
                        outer().listener.onAudioChosen(audio);
                    }
                }
                else
                {
                    StoreView.show(this.getContext());
                }
            });

            ImageButton playButton =(ImageButton) rowView.findViewById(R.id.playButton);
            // Only the row whose clip is the same object as playingItem gets the pause icon and
            // selected state.
            playButton.setImageResource( outer().playingItem == clip 
            ? R.drawable.ic_pause 
            : R.drawable.ic_play_circle );
            playButton.setSelected( outer().playingItem == clip  );
            playButton.setOnClickListener( v-> {
                // togglePlayback calls back into setItemPlaying, which redraws these rows with the
                // new icon.
                outer().togglePlayback(clip);
            }); 

            TextView duration = (TextView) rowView.findViewById(R.id.textDuration);
            // The duration is scaled by 0.001 before formatting, so a stored value of 2500 is
            // passed as 2.5.
            duration.setText(AppUtils.formatDuration( clip.getDuration() * 0.001  ));

            return rowView;
        }
    }

    /**
     * Carrega o Project Media Files.
     */
    private List<AudioClip> getProjectMedia() {
        // Escaneia o conteúdo do projeto.
        final String[] allowedTypes = { "audio" };
        // Scans the project for items of the "audio" type and converts them through toMediaItems;
        // an empty result shows the project-specific empty message.
        MediaFileScanner scanner =  new MediaFileScanner();
        List<SelectionItem> selectionItemList = scanner.scanProjectMedia( source,allowedTypes , null );

        List<AudioClip> audio =  toMediaItems(selectionItemList);
        
        // Valida.
        if        ( audio.isEmpty() ) {
            CANoMediaFoundView noMediaView =(CANoMediaFoundView) findViewById(R.id.caEmptyView);
            noMediaView.setVisibility(View.VISIBLE);
            noMediaView.setContent(R.drawable.ic_project,"Project Media is empty." ,"Project media files will appear here.");
        }

        return audio;
    }

    /**
     * Carrega a lista de gravações.
     */
    private List<AudioClip> getRecordings() {
        // Escaneia o conteúdo de Gravacoes.
        final File folder = new File(source.getRecordingsPath());
        // File.list returns null when the folder is missing or unreadable, so the loop falls back
        // to an empty array and yields no files.
        final String[] arquivosGravacao = folder.list();
        final List<File> audioFiles = new ArrayList<File>();
        for (final String arquivo: arquivosGravacao != null ? arquivosGravacao : new String[0] ) {
            final File filename = new File(folder,arquivo);
            audioFiles.add(filename);		        
        }

        // buildFileItems keeps only names ending in m4a that also start with "record-", so other
        // files in the folder are dropped.
        List<AudioClip> audio =  buildFileItems(audioFiles , AudioClip.ClipType.Recording );
        if ( audio.isEmpty() ) {

            // With no recordings left after filtering, the empty-state view gets the recordings
            // icon and message.
            CANoMediaFoundView noMediaView =(CANoMediaFoundView)  findViewById(R.id.caEmptyView);
            noMediaView.setContent(R.drawable.ic_recording,"No Recordings yet." ,"Recordings will appear here.");
        }
        return audio;
    }

    /**
     * Carrega Shared Folder.
     */
    private List<AudioClip> getShared() {
        // Escaneia o conteúdo de Shared Folder.
        final File folder = FileManager.getInstance().getSharedDirectory();
        final String[] allowedTypes = { "audio" };
        MediaFileScanner scanner =  new MediaFileScanner();
        // The shared directory is scanned for the "audio" type only; the resulting items go
        // through the same conversion as project media.
        List<SelectionItem> selectionItemList = scanner.scanFolder(folder.getPath() ,allowedTypes , null );

        List<AudioClip> audio =  toMediaItems(selectionItemList);
        
        // Valida.
        if        ( audio.isEmpty() ) {
            CANoMediaFoundView noMediaView =(CANoMediaFoundView) findViewById(R.id.caEmptyView);
            noMediaView.setVisibility(View.VISIBLE);
            noMediaView.setContent(R.drawable.ic_shared_folder,"No Shared Files." ,"Shared files files will appear here.");
        }

        return audio;
    }

    /**
     * Each item's value is treated as a file path string. Names starting with "audio_" or
     * "record-" are replaced by a localized label plus how long ago the file was modified, for
     * example "Record: " followed by timeAgo's text for a file named "record-x".
     */
    private List<AudioClip> toMediaItems( List<SelectionItem> selectionItemList )
    {
        final List<AudioClip> result = new ArrayList<AudioClip>();
        for (SelectionItem item: selectionItemList )
        {
            File file = new File( (String) item.getValue());

            Uri uri = Uri.fromFile(file);
            String displayName = FileManager.getBaseName( (String) item.getValue() );
            if ( displayName.startsWith("audio_") ) {
                String dataDescription = AppUtils.timeAgo( new Date( file.lastModified() ));

                displayName = Localizer.localize( "Audio" );
                displayName = displayName+": "+dataDescription;

            }
            if ( displayName.startsWith("record-") ) {
                String dataDescription = AppUtils.timeAgo( new Date( file.lastModified() ));

                displayName = Localizer.localize( "Record" );
                displayName = displayName+": "+dataDescription;

            }

            // Every scanned file is typed SoundEffect, so choosing one requires the feature pack
            // in the row click handler.
            AudioClip audio = new AudioClip( displayName ,item.getName() ,0 , AudioClip.ClipType.SoundEffect );
            audio.setSourcePath(file.getPath());
            audio.setUri(uri);

            result.add( audio );
        }
        return result;
    }

    /**
     * Efeitos sonoros.
     */
    private List<AudioClip> getSoundEffects()  {

        // Reads the "soundfx" assets folder; durations come from soundfx.plist in loadCategory.
        final String folder = "soundfx";
        final AudioClip.ClipType type = AudioClip.ClipType.SoundEffect;

        return loadCategory(folder, type);
    }

    /**
     * Musica folder.
     */
    private List<AudioClip> getThemeMusic()  {

        // Reads the "music" assets folder as background music; durations come from music.plist.
        final String folder = "music";
        final AudioClip.ClipType type = AudioClip.ClipType.BackgroundMusic;

        return loadCategory(folder, type);
    }
    
    /**
     * Lista arquivos de som de uma categoria.
     */
    private List<AudioClip> loadCategory(String rootType,AudioClip.ClipType audioType) {
        // Lists the asset folder and loads rootType.plist, which maps each "folder/file" path to a
        // duration. For "rain.m4a" in "soundfx", the source path is "soundfx/rain.m4a" and that
        // key is looked up in the dictionary.
        List<String>   files = FileManager.getInstance().listAssetDirectory( rootType );
        List<AudioClip> result = new ArrayList<>();
        
        final PropertyMap library = FileManager.getInstance().loadDictionaryAsset( rootType+".plist" );
        
        for (final String name:files ) {
            // The check matches the "m4a" ending without requiring the dot; the display name is
            // the file name with ".m4a" removed, then localized.
            if ( name.endsWith("m4a") ) {
                String displayName = name;
                displayName = displayName.replace(".m4a","");
                displayName = Localizer.localize(displayName);

                final AudioClip audio = new AudioClip( displayName,name , 0 , audioType );
                audio.setSourcePath( rootType+"/"+name);
                // Marking the clip enabled makes togglePlayback open it from the app assets by
                // source path instead of by uri.
                audio.enabled = true;

                // pega o tempo.
                if ( library.hasKey( audio.getSourcePath() ) )
                {
                    DataFloat duration = (DataFloat) library.get( audio.getSourcePath() );
                    if ( duration != null ) {
                        // The float is cast to long, dropping any fractional part.
                        audio.setDuration( (long) duration.getValue() );
                    }
                }
                else
                {
                    DebugLog.logDebugFormat("Audio file has no metadata: %s" ,audio.getSourcePath() );
                }

                result.add(audio);
            }
        }

        // Ordena por nome.
        Collections.sort(result, Comparator.comparing(AudioClip::getName));

        return result;
    }    

    /**
     * Adiciona arquivos a lista de gravacoes.
     */
    private List buildFileItems(List files,AudioClip.ClipType audioType) {
        final List<AudioClip> result = new ArrayList();

        for (final Object obj:files ) {
            File file = (File) obj;

            final String fileName = file.getName();

            if ( fileName.endsWith("m4a") ) {
                String displayName = fileName;
                displayName = displayName.replace(".m4a","");

                if ( audioType == AudioClip.ClipType.Recording ) {

                    // Nao gravacoes.
                    if (!fileName.startsWith("record-")) {
                        continue;
                    }

                    String dataDescription = AppUtils.timeAgo( new Date( file.lastModified() ));

                    displayName = Localizer.localize( "Record" );
                    displayName = displayName+": "+dataDescription;
                }
                else
                {
                    displayName = Localizer.localize(displayName);
                }

                // Files are played through this uri rather than from the assets.
                Uri uri = Uri.fromFile(file);
                final AudioClip audio = new AudioClip( displayName ,fileName , 0 , audioType );
                audio.setSourcePath(file.getPath());
                audio.setUri(uri);

                result.add(audio);
            }
        }

        // Ordena por nome.
        Collections.sort(result, Comparator.comparing(AudioClip::getName));

        return result;
    }

    /**
     * Called by the base class when playback starts, is stopped, or completes. It stores the clip
     * and asks the adapter set in the constructor to redraw the visible rows.
     */
    @Override
    public void setItemPlaying(AudioClip item) {
        this.playingItem = item;

        ListView listView = (ListView) this.findViewById(R.id.caSelectAudioList);
        AudioItemAdapter adapter = (AudioItemAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
