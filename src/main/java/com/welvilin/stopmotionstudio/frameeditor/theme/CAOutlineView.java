/*
 * Shows an editable outline of a movie record and writes each edit back as the user types. The
 * constructor inflates the layout and builds a WordMasker. bind then fills nine text fields, one
 * from the record's name and the rest from a single outline metadata object fetched from the
 * record, and attaches a TextWatcher to each. After a change, every watcher writes the new text
 * back, most of them through filterText first, and then calls the registered OutlineChangeListener
 * if one is set. bind must run after construction, because it looks up the inflated fields by id.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.R;
import com.welvilin.stopmotionstudio.e.MovieRecord;
import app.core.WordMasker;
import com.d.a.g;

public class CAOutlineView extends LinearLayout {

	/**
	 * Listener que avisa de eventos que ocurren sobre este componente..
	 */
	public interface OutlineChangeListener {
		/**
		 * Called after any bound field changes and its new text has been written back; it gets no
		 * detail about which field changed.
		 */
		public void onChanged();
	}

	/**
	 * Listener.
	 */
	protected OutlineChangeListener listener;
	/**
	 * Set at the start of bind, before any watcher exists, so the name watcher always has a record
	 * to write into.
	 */
	private MovieRecord record;

	/**
	 * Built once per view in the constructor and used only through filterText.
	 */
	WordMasker metadata;

	/**
	 * Inflates caoutlineview into this layout as its children, so the findViewById calls in bind
	 * search inside this view. The context is cast to Activity for WordMasker, so creating this
	 * view with a non-Activity context throws ClassCastException.
	 */
	public CAOutlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.caoutlineview, this);
        metadata = new WordMasker((Activity)context);
	}

	/***
	 * Filtra el texto antes de guardarlo en metadata
	 */
	public String filterText(String text) {
		// Returns whatever maskWords gives for the text; the caller stores that result, while the
		// field on screen keeps what was typed.
		return metadata.maskWords(text) ;
	}	
	
	/**
	 * Each field's text is set before its watcher is attached, so filling the fields neither
	 * writes back into the record nor notifies the listener.
	 */
	public void bind(MovieRecord _record) {
		record = _record;

		// All fields except the name read and write this one object; if it is null, the first
		// outlineMD.a call below throws NullPointerException.
		final g outlineMD = record.getMetadata("META_RECORD_OUTLINE_DATA");

		EditText txtMovieName = (EditText)findViewById(R.id.outline_name);
		txtMovieName.setText(record.getName());
		txtMovieName.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	// Only the record gets the masked value; the EditText is not updated, so it keeps
		    	// showing the unmasked text the user typed.
		    	String value = CAOutlineView.this.filterText(s.toString());
		    	record.setName(value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}		    	
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});
		
		EditText txtTagline = (EditText)findViewById(R.id.outline_tagline);
		// toString is called on the value found for this key, so a null value for any outline key
		// makes bind throw NullPointerException.
		txtTagline.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_MOVIE_TAGLINE").toString());
		txtTagline.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
                outlineMD.a("META_RECORD_OUTLINE_MOVIE_TAGLINE", s.toString());
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});		

		
		EditText txtStarring = (EditText)findViewById(R.id.outline_starring);
		txtStarring.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_STAR").toString());
		txtStarring.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
                outlineMD.a("META_RECORD_OUTLINE_STAR", s.toString());
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});		

		EditText txtStudio = (EditText)findViewById(R.id.outline_studio);
		// From this field through the music field, each watcher runs the text through filterText
		// before passing it to outlineMD.a under its key.
		txtStudio.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_STUDIO").toString());
		txtStudio.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String value = CAOutlineView.this.filterText(s.toString());
		        outlineMD.a("META_RECORD_OUTLINE_STUDIO", value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});		
		
		EditText txtDirectedBy = (EditText)findViewById(R.id.outline_directed);
		txtDirectedBy.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_DIRECTED_BY").toString());
		txtDirectedBy.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String value = CAOutlineView.this.filterText(s.toString());
		        outlineMD.a("META_RECORD_OUTLINE_DIRECTED_BY", value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});

		EditText txtProducedBy = (EditText)findViewById(R.id.outline_producer);
		txtProducedBy.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_PRODUCED_BY").toString());
		txtProducedBy.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String value = CAOutlineView.this.filterText(s.toString());
		        outlineMD.a("META_RECORD_OUTLINE_PRODUCED_BY", value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});		

		EditText txtWrittenBy = (EditText)findViewById(R.id.outline_written);
		txtWrittenBy.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_WRITTEN_BY").toString());
		txtWrittenBy.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String value = CAOutlineView.this.filterText(s.toString());
		        outlineMD.a("META_RECORD_OUTLINE_WRITTEN_BY", value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});	
		
		EditText txtEditedBy = (EditText)findViewById(R.id.outline_edited);
		txtEditedBy.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_EDITED_BY").toString());
		txtEditedBy.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String value = CAOutlineView.this.filterText(s.toString());
		        outlineMD.a("META_RECORD_OUTLINE_EDITED_BY", value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});		
		
		EditText txtMusicBy = (EditText)findViewById(R.id.outline_music);
		// Last of the metadata fields; a new field follows the same pattern of layout id, key,
		// initial setText and watcher.
		txtMusicBy.setText(outlineMD.a((Object) "META_RECORD_OUTLINE_MUSIC_BY").toString());
		txtMusicBy.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String value = CAOutlineView.this.filterText(s.toString());
		        outlineMD.a("META_RECORD_OUTLINE_MUSIC_BY", value);
		        // notify listener..
				if (listener != null) {
					listener.onChanged();
				}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {
		    }
		});		
	}

	/**
	 * Configura el listener.
	 * @param listener nuevo listener
	 */
	public void setCAOutlineViewListener(OutlineChangeListener listener) {
		// Replaces any earlier listener; passing null stops notifications, because every watcher
		// checks for null before calling it.
		this.listener = listener;
	}
}
