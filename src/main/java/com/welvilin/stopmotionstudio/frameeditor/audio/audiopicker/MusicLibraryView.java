/*
 * Lists the device's audio files from the media store, grouped by album, in an expandable list.
 * The constructor inflates the shared list layout, swaps the flat list for the expandable one and
 * calls loadRecordings. That method either queries the store at once or asks for read permission
 * and registers a PermissionResultReceiver, which calls loadRecordings again after the user
 * answers. Albums are kept in a map from album name to clips, and the adapter rebuilds the key
 * list on each call, so group positions follow the map's iteration order. Rows preview audio
 * through the base class and pass selections to the listener.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiopicker;

import app.store.StoreManager;
import app.store.StoreView;

import app.core.AppUtils;
import app.core.FileManager;
import app.core.LocalBroadcaster;
import app.core.Localizer;
import app.core.DebugLog;

import audio.AudioClip;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.ui.CANoMediaFoundView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows an audio list.
 */
public class MusicLibraryView extends BaseAudioPickerView {

    /**
     * Audios.
     */
    private HashMap albums = new HashMap();

    /**
     * Created in the constructor before loadRecordings, which needs it to redraw after loading.
     */
    private AlbumListAdapter adapter;

    /**
     * Clip whose row shows the pause icon, compared by reference in bindAudioRow.
     */
    private AudioClip playingItem;

    /**
     * From Tiramisu on, audio access uses READ_MEDIA_AUDIO; older versions use
     * READ_EXTERNAL_STORAGE.
     */
    private String getPermissionType()
    {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_AUDIO;
        }
        else
        {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    /**
     * Package-private so PermissionResultReceiver can check it again when the result arrives.
     */
    final boolean hasPermission()
    {
        return ContextCompat.checkSelfPermission(this.getContext(),getPermissionType()) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission()
    {
        // The observer is registered before the request so the broadcast carrying the result is
        // caught; the context is cast to Activity, which requestPermissions needs.
        if (ContextCompat.checkSelfPermission(this.getContext(),getPermissionType()) != PackageManager.PERMISSION_GRANTED) {
            LocalBroadcaster.addObserver( this, getContext(), "NotificationRequestPermissionsResult", new PermissionResultReceiver( this ));
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{getPermissionType()}, 84561);
        } 
    }

    /** Loads the albums, asking for the permission first if needed. **/
    final void loadRecordings()
    {
        DebugLog.logDebug("Recordings selected.");
        // Without permission, this returns early and leaves albums empty; the receiver calls this
        // method again after the user answers.
        if ( !this.hasPermission() ) {
            this.requestPermission();
            return;
        }

        // Replaces the whole album map, then redraws the groups.
        albums = this.getAlbums();
        adapter.notifyDataSetChanged();
    }


    /** Get albums. **/
    private HashMap<String, List<AudioClip>> getAlbums() {
        // Only id, display name, album and duration are read; sorting by title key ascending fixes
        // the order of clips within each album.
        final String[] projection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION
        };

        final String sortOrder = MediaStore.Audio.Media.TITLE_KEY + " ASC";

        // A null selection and null arguments return every audio entry in the external store.
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = this.getContext().getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder);

        // The cursor is closed only after buildAlbums has read all rows from it.
        HashMap<String, List<AudioClip>> results = buildAlbums(cursor);
        if ( cursor != null )
            cursor.close();        

        return results;
    }

    /** Construir albuns. **/
    private HashMap buildAlbums(Cursor cursor)
    {
        // A null cursor yields null rather than an empty map.
        if (cursor == null) {
            return null;
        }

        HashMap<String, List<AudioClip>> results = new HashMap<String, List<AudioClip>>();

        // getColumnIndexOrThrow throws if a projected column is missing from the cursor.
        int indexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int indextFileName = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        int indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
        int indexDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(indexId);
            Uri path;
            // Builds the content uri for each row's id, through getContentUri on newer versions
            // and by appending the id on older ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL, id);
            } else {
                path = ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
            
            String displayName = cursor.getString(indextFileName);
            String album = cursor.getString(indexAlbum);
            int duration = cursor.getInt(indexDuration);

            // The store's duration goes straight into the clip; the BackgroundMusic type means
            // choosing it requires the feature pack.
            AudioClip item = new AudioClip(displayName, FileManager.getFileName(displayName) , duration , AudioClip.ClipType.BackgroundMusic );
            item.setUri(path);

            // Groups clips by album name, creating the list on the album's first clip; clips keep
            // the cursor's title order.
            List<AudioClip> files = results.get(album);
            if (files == null) {
                files = new ArrayList<AudioClip>();
                results.put(album, files);
            }
            files.add(item);
        }

        return results;
    }

    public MusicLibraryView(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Load view.
        LayoutInflater.from(context).inflate(R.layout.cca_view_music_list ,this );
        
        // The shared layout also holds the flat list used by AudioListView, so it is hidden here.
        findViewById(R.id.caSelectAudioList).setVisibility(View.GONE);

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.taExpandableListView);
        listView.setVisibility(View.VISIBLE);

        adapter = new MusicLibraryView.AlbumListAdapter();
        listView.setAdapter(  adapter );

        // Runs synchronously, so the expand and empty checks below see albums only when permission
        // was already granted.
        loadRecordings();

        // Fewer than five albums are all expanded: three albums expand groups 0, 1 and 2, while
        // five or more start collapsed.
        if ( albums.size() < 5 )  {
            for (int i =0; i < albums.size(); i++) {
                listView.expandGroup(i);
            }
        }

        // Also shown while permission is still pending, since albums is empty until the reload.
        if ( albums.isEmpty() ) {
            CANoMediaFoundView noMediaView =(CANoMediaFoundView) findViewById(R.id.caEmptyView);
            noMediaView.setVisibility(View.VISIBLE);
            noMediaView.setContent(R.drawable.ic_music_library,"No audio files found." ,"Audio files will appear here.");
        }
    }

    @Override
    protected  void finalize() throws Throwable {
        // Removes any observer this view registered for the permission result.
        LocalBroadcaster.removeObservers( this, getContext() );
        super.finalize();
    }

    /**
     * Called by the base class on start, stop and completion; stores the clip and redraws all
     * rows.
     */
    @Override
    public void setItemPlaying(AudioClip item) {
        this.playingItem = item;
        adapter.notifyDataSetChanged();
    }

    /**
     * Every lookup converts the map's keySet to a list and indexes it by group position, so
     * positions stay consistent only while the map is not changed.
     */
    private class AlbumListAdapter extends BaseExpandableListAdapter {

        private MusicLibraryView owner() {
            return MusicLibraryView.this;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<String> albumKeys = new ArrayList<String>( owner().albums.keySet() );
            String albumKey = albumKeys.get(groupPosition);
            List<AudioClip> audio = (List<AudioClip>) owner().albums.get(albumKey);
            return audio.get( childPosition );
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, matching hasStableIds returning false.
            return childPosition;
        }
    
        @Override
        public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {        
            AudioClip item = (AudioClip) this.getChild(groupPosition, childPosition);
             // Reuses bindAudioRow to set up the row for this album's clip.
             return bindAudioRow(convertView, parent, item, childPosition);
        }
        
        @Override
        public int getChildrenCount(int groupPosition) {
            List<String> albumKeys = new ArrayList<String>( owner().albums.keySet() );
            String albumKey = albumKeys.get(groupPosition);
            List<AudioClip> audio = (List<AudioClip>) owner().albums.get(albumKey);
            return audio.size();
        }
        
        @Override
        public Object getGroup(int groupPosition) {
            List<String> albumKeys = new ArrayList<String>( owner().albums.keySet() );
            String albumKey = albumKeys.get(groupPosition);
            List<AudioClip> audio = (List<AudioClip>) owner().albums.get(albumKey);
            return audio;
        }
    
        @Override
        public int getGroupCount() {
            // One group per album key.
            return owner().albums.size();
        }
    
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
    
        @Override
        public View getGroupView(final int  groupPosition, final boolean isExpanded,View convertView,ViewGroup parent) {
            List<String> albumKeys = new ArrayList<String>( owner().albums.keySet() );
            final String albumKey = albumKeys.get(groupPosition);

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());              
                view = inflater.inflate(R.layout.cca_view_music_list_group_row, null);
            }
    
            TextView lblListHeader = (TextView) view.findViewById(R.id.textName);
            lblListHeader.setText(albumKey);
            View actionView = view.findViewById(R.id.caGroupActionView);
            actionView.setOnClickListener(v -> { 
                final ExpandableListView listView = (ExpandableListView) owner().findViewById(R.id.taExpandableListView);
                if (!isExpanded) {
                    listView.expandGroup(groupPosition);
                    TextView textActionView = (TextView) v.findViewById(R.id.textActionView);
                    textActionView.setText(Localizer.localize("Hide"));
                } else {
                    listView.collapseGroup(groupPosition);
                    TextView textActionView = (TextView) v.findViewById(R.id.textActionView);
                    textActionView.setText(Localizer.localize("Show"));
                }
            });
            
            return view;
        }
    
        @Override
        public boolean hasStableIds() {
            return false;
        }
    
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        

        /**
         * Sets up a recycled or new audio row the same way AudioListView does; every label and
         * listener is set again because the row may be reused.
         */
        public  View bindAudioRow(View view,ViewGroup parent,final AudioClip item,int position ) {
            View rowView = view;
            if ( rowView == null ) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.cca_select_audio_row, null);
            }

            TextView title = (TextView) rowView.findViewById(R.id.textName);
            title.setText(item.getName());
            title.setOnClickListener( v-> {
                // Recordings can always be chosen; other types need the feature pack, otherwise
                // the store screen opens.
                if ( item.getType() == AudioClip.ClipType.Recording || StoreManager.getInstance().isFeaturePackPurchased() ) {
                    if (owner().listener != null) {
                        // The listener gets a new clip with name, duration, type and uri copied;
                        // the source path is not set.
                        final AudioClip audio = new AudioClip( item.getName(),null,item.getDuration() , item.getType() );
                        audio.setUri(item.getUri());
                        owner().listener.onAudioChosen(audio);
                    }
                }
                else
                {
                    StoreView.show(this.owner().getContext());
                }
            });


            ImageButton playButton =(ImageButton) rowView.findViewById(R.id.playButton);
            // Only the row whose clip is the same object as playingItem shows the pause icon and
            // selected state.
            playButton.setImageResource( owner().playingItem == item ? R.drawable.ic_pause 
            : R.drawable.ic_play_circle );
            playButton.setSelected( owner().playingItem == item  );
            playButton.setOnClickListener( v-> {
                owner().togglePlayback(item);
            });


            TextView duration = (TextView) rowView.findViewById(R.id.textDuration);
            // The duration is scaled by 0.001 before formatting, so 180000 from the media store is
            // passed as 180.
            duration.setText(AppUtils.formatDuration( item.getDuration() * 0.001  ));

            return rowView;
        }
    }

}
