/*
 * Inflates the painter's toolbar and forwards back, undo, redo and hide/show taps to a single
 * optional listener, dropping taps while none is set. The hide/show button keeps its own selected
 * state and reports the new state on each toggle. The undo and redo buttons are enabled from the
 * shared undo manager once at construction. They are updated again whenever the manager broadcasts
 * that an undo group is closing or that an undo or redo happened. setButtonsVisibility hides or
 * shows the toolbar buttons as a group while leaving one chosen button untouched.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.R;
import app.core.LocalBroadcaster;
import app.core.UndoManager;

import java.util.Arrays;
import java.util.List;

/**
 * Tool view of the painter.
 */
public class CAPainterToolView extends RelativeLayout {
    /**
     * View constructor.
     *
     * @param context context
     * @param attrs   attributes.
     */
    public CAPainterToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.capaintertoolview, this);

        ImageButton btn = (ImageButton) findViewById(R.id.capainter_backbtn);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });

        btn = (ImageButton) findViewById(R.id.capainter_undo);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUndo();
                }
            }
        });

        btn = (ImageButton) findViewById(R.id.capainter_redo);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRedo();
                }
            }
        });

        final ImageButton hideShowButton = (ImageButton) findViewById(R.id.capainter_hideshow);
        hideShowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection flips first, so the listener receives the state after the toggle:
                // a button that starts unselected reports true on its first tap.
                hideShowButton.setSelected(!hideShowButton.isSelected());
                if (listener != null)
                    listener.onToggleVisibility(hideShowButton.isSelected());
            }
        });

        // Sets the initial enabled state, since no undo notification may arrive for a while.
        updateUndoRedo();

        // All three observers are registered with this view as owner, and each one recomputes both
        // buttons from the undo manager.
        LocalBroadcaster.addObserver(this,getContext(), "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoRedo();
            }
        });

        LocalBroadcaster.addObserver(this,getContext(), "CAUndoManagerDidRedoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoRedo();
            }
        });

        LocalBroadcaster.addObserver(this,getContext(), "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoRedo();
            }
        });

    }

    /**
     * Set the visibility of all tool buttons except one.
     *
     * @param toExclude       button that keeps its visibility
     * @param imageVisibility visibility; View.INVISIBLE also clears the toolbar background
     */
    public void setButtonsVisibility(ImageButton toExclude, int imageVisibility) {

        // Only View.INVISIBLE clears the background; View.VISIBLE or View.GONE both restore the
        // dark background color.
        View toolbarView = findViewById(R.id.capainter_toolbar);
        if (imageVisibility == View.INVISIBLE) {
            toolbarView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            toolbarView.setBackgroundColor(getResources().getColor(R.color.dark_background));
        }

        ImageButton undoButton = (ImageButton) findViewById(R.id.capainter_undo);
        ImageButton redoButton = (ImageButton) findViewById(R.id.capainter_redo);
        ImageButton imageButton = (ImageButton) findViewById(R.id.capainter_backbtn);
        ImageButton addButton = (ImageButton) findViewById(R.id.capainter_addlayer);
        ImageButton zoomButton = (ImageButton) findViewById(R.id.capainter_zoom);
        ImageButton previousButton = (ImageButton) findViewById(R.id.capainter_previous);
        ImageButton nextButton = (ImageButton) findViewById(R.id.capainter_next);
        ImageButton playButton = (ImageButton) findViewById(R.id.capainter_hideshow);

        // The list covers eight buttons, including add-layer, zoom, previous and next, which this
        // class does not wire up itself. The exclusion test compares references, so passing null
        // changes every button.
        List<ImageButton> buttons = Arrays.asList(addButton, imageButton, playButton, nextButton, previousButton, redoButton, undoButton, zoomButton);

        for (ImageButton btn : buttons) {
            if (btn != toExclude) {
                btn.setVisibility(imageVisibility);
            }
        }

    }

    /**
     * Adjust the state of the undo / redo buttons.
     */
    private void updateUndoRedo() {
        // Reads the undo manager on each call instead of caching, so both buttons match its state
        // after every notification.
        ImageButton btn = (ImageButton) findViewById(R.id.capainter_undo);
        ImageButton btn1 = (ImageButton) findViewById(R.id.capainter_redo);
        btn1.setEnabled(UndoManager.getInstance().canRedo());
        btn.setEnabled(UndoManager.getInstance().canUndo());
    }

    /**
     * Toolview listener.
     */
    public interface PainterToolListener {
        /**
         * Perform undo action.
         */
        void onUndo();

        /**
         * Perform redo action.
         */
        void onRedo();

        /**
         * Back button pressed.
         */
        void onBack();

        /**
         * Hide / show button toggled.
         */
        void onToggleVisibility(boolean visible);
    }

    /**
     * Stays null until set; every button handler checks it, so taps made before a listener is set
     * are ignored.
     */
    protected PainterToolListener listener;

    /**
     * Set a listener to tool view.
     *
     * @param value listener.
     */
    public void setCAPainterToolListener(PainterToolListener value) {
        // Replaces any earlier listener; passing null stops all forwarding.
        listener = value;
    }


}
