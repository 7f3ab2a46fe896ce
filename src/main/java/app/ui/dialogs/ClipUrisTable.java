/*
 * Broadcast payload mapping "URIS" to the multi picker's URI list, also holding the activity and
 * the list as fields.
 */
package app.ui.dialogs;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Clip uri table.
 */
class ClipUrisTable extends Hashtable {
    final MediaPickerActivity activity;
    final ArrayList uris;

    ClipUrisTable(MediaPickerActivity activity, ArrayList uris) {
        super();

        this.activity = activity;
        this.uris = uris;

        put("URIS", uris);
    }
}
